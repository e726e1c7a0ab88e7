
# Removes what install.ps1 made: the service, its firewall rule and, unless this is an update, the registry keys
# and the transporter's files. Exits with 0 when done.
$ErrorActionPreference = "Stop"
try {
    if (Get-Service -Name $ServiceName -ErrorAction SilentlyContinue) {
        Stop-Service -Name $ServiceName -Force
        & sc.exe delete $ServiceName | Out-Null
    }
    Remove-NetFirewallRule -DisplayName $ServiceDisplayName -ErrorAction SilentlyContinue
    if (-not $IsUpdate) {
        Remove-Item -Path "HKLM:\SOFTWARE\JavaSoft\Prefs\$PrefsHiveKey\$PrefsProductKey" -Recurse -ErrorAction SilentlyContinue
        Get-ChildItem -Path $TransporterInstallLocation -Exclude $UninstallScript, "uninstall.bat" |
            Remove-Item -Recurse -Force
    }
    exit 0
} catch {
    Write-Output $_
    exit 1
}
