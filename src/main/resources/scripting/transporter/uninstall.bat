@echo off
rem Runs uninstall.ps1 of the transporter folder and passes on its exit code. uninstall.ps1 removes this file too and
rem cmd reads a batch file a line at a time, so the exit stands on the same line and reads the code when it runs.
setlocal EnableDelayedExpansion
powershell.exe -NoProfile -ExecutionPolicy Bypass -File "{0}\uninstall.ps1" & exit /b !ERRORLEVEL!
