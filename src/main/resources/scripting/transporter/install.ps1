
# Installs the transporter from the values above: runs the dependencies uploaded beside this script, imports the
# registry file, registers and starts the service and opens its ports. Exits with 0 when done.
$ErrorActionPreference = "Stop"
try {
    if (-not $SkipVcRedist) {
        foreach ($dependency in Get-ChildItem -Path $TransporterInstallLocation -Filter "*.exe" | Where-Object { $_.Name -ne $ServiceBinary }) {
            $process = Start-Process -FilePath $dependency.FullName -ArgumentList "/install", "/quiet", "/norestart" -Wait -PassThru
            if (-not $DependencyOptional -and -not ($DependencySuccessCodes -contains "$($process.ExitCode)")) {
                Write-Output "dependency $($dependency.Name) failed with exit code $($process.ExitCode)"
                exit 2
            }
        }
    }

    & reg.exe import (Join-Path $TransporterInstallLocation $RegistryFile)
    if ($LASTEXITCODE -ne 0) {
        Write-Output "cannot import $RegistryFile"
        exit 3
    }

    $binary = Join-Path $TransporterInstallLocation $ServiceBinary
    if (-not (Get-Service -Name $ServiceName -ErrorAction SilentlyContinue)) {
        New-Service -Name $ServiceName -BinaryPathName "`"$binary`"" -DisplayName $ServiceDisplayName `
            -Description $ServiceDescription -StartupType Automatic | Out-Null
    }
    Remove-NetFirewallRule -DisplayName $ServiceDisplayName -ErrorAction SilentlyContinue
    New-NetFirewallRule -DisplayName $ServiceDisplayName -Direction Inbound -Action Allow -Protocol TCP `
        -LocalPort $FirewallPorts -Program $binary | Out-Null
    Start-Service -Name $ServiceName
    exit 0
} catch {
    Write-Output $_
    exit 1
}
