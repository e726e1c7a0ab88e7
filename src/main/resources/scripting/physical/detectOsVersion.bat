@echo off
rem Writes the OS name and version, one a line, to detectOsVersion.log beside this script.
powershell.exe -NoProfile -ExecutionPolicy Bypass -Command "$os = Get-CimInstance Win32_OperatingSystem; Set-Content -Path '%~dp0detectOsVersion.log' -Value @($os.Caption, $os.Version)"
exit /b %ERRORLEVEL%
