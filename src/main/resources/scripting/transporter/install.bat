@echo off
rem Runs install.ps1 of the transporter folder and passes on its exit code.
powershell.exe -NoProfile -ExecutionPolicy Bypass -File "{0}\install.ps1"
exit /b %ERRORLEVEL%
