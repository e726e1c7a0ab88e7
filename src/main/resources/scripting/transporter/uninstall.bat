@echo off
rem Runs uninstall.ps1 of the transporter folder and passes on its exit code.
powershell.exe -NoProfile -ExecutionPolicy Bypass -File "{0}\uninstall.ps1"
exit /b %ERRORLEVEL%
