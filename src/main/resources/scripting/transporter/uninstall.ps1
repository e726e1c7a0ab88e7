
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
        # reg.exe, as for the import: the key names hold "/", which PowerShell's registry provider takes as a separator
        & reg.exe delete "HKLM\SOFTWARE\JavaSoft\Prefs\$PrefsHiveKey\$PrefsProductKey" /f
        Remove-Item -LiteralPath $TransporterInstallLocation -Recurse -Force
    }
    exit 0
} catch {
    Write-Output $_
    exit 1
}
