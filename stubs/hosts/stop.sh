#!/usr/bin/env bash
# Stops the loopback hosts that start.sh started, by the pids it left in its state folder.
STATE=${NKV_HOSTS_DIR:-/var/tmp/nkv-hosts}
for pidfile in "$STATE"/ssh/*.pid "$STATE"/smb/pid/smbd.pid "$STATE"/nfs/ganesha.pid "$STATE"/proxy/tinyproxy.pid; do
  [ -f "$pidfile" ] && kill "$(cat "$pidfile")" 2>/dev/null
done
# samba-dcerpcd and its rpcd_* helpers outlive smbd: they carry the configuration's path
pkill -f -- "--configfile=$STATE/smb/smb.conf" 2>/dev/null
exit 0
