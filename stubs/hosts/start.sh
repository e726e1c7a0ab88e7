#!/usr/bin/env bash
# Stand-ins of the remote hosts, on loopback: real servers from Debian's packages, each started with its own
# configuration under one state folder, each stoppable by the pid written there (stop.sh stops them all).
#   SSH host      OpenSSH on 127.0.0.1:2222 (password and public key) and :2223 (keyboard-interactive only),
#                 sudo, and the service nkv-bhsvc
#   Windows host  Samba on 127.0.0.1:445: share C$, IPC$ with svcctl serving the service nkvsvc (not bhsvc: the Windows jobs need that one absent)
#   NFS server    nfs-ganesha (NFSv3) with rpcbind, exporting $STATE/nfs/export by its path
#   proxy         tinyproxy on 127.0.0.1:8888 allowing CONNECT to the ports above
# Idempotent: what is installed and running is left as it is.
set -euo pipefail

STATE=${NKV_HOSTS_DIR:-/var/tmp/nkv-hosts}
SSH_PORT=2222
SSH_KBD_PORT=2223
PROXY_PORT=8888
PASSWORD=${NKV_TEST_PASSWORD:-Nkv-Test-Pass1}
SUDO_USER_NAME=nkvuser      # sudo asks its password
ADMIN_USER_NAME=nkvadmin    # sudo without a password; also the SMB user
SERVICE=nkvsvc

mkdir -p "$STATE"/{ssh,svc,smb/c,smb/private,smb/lock,smb/state,smb/cache,smb/pid,smb/ncalrpc,nfs/export,proxy}

missing=()
for pair in sshd:openssh-server sudo:sudo smbd:samba ganesha.nfsd:nfs-ganesha rpcbind:rpcbind \
            tinyproxy:tinyproxy x86_64-w64-mingw32-gcc:gcc-mingw-w64-x86-64; do
  command -v "${pair%%:*}" >/dev/null 2>&1 || PATH=$PATH:/usr/sbin command -v "${pair%%:*}" >/dev/null 2>&1 || missing+=("${pair#*:}")
done
[ -f /usr/share/java/yanfs.jar ] || missing+=(libyanfs-java)
ls /usr/lib/*/ganesha/libfsalvfs.so >/dev/null 2>&1 || missing+=(nfs-ganesha-vfs)
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${missing[@]}"
fi
export PATH=$PATH:/usr/sbin:/sbin

running() { [ -f "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null; }

# --- users ---
for u in $SUDO_USER_NAME $ADMIN_USER_NAME; do
  id "$u" >/dev/null 2>&1 || useradd -m -s /bin/bash "$u"
  echo "$u:$PASSWORD" | chpasswd
done
usermod -aG sudo $SUDO_USER_NAME
echo "$ADMIN_USER_NAME ALL=(ALL) NOPASSWD: ALL" > /etc/sudoers.d/nkvadmin
chmod 440 /etc/sudoers.d/nkvadmin
if [ ! -f "$STATE/ssh/id_rsa" ]; then
  ssh-keygen -q -t rsa -b 2048 -m PEM -N "" -f "$STATE/ssh/id_rsa"
fi
install -d -m 700 -o $ADMIN_USER_NAME -g $ADMIN_USER_NAME /home/$ADMIN_USER_NAME/.ssh
install -m 600 -o $ADMIN_USER_NAME -g $ADMIN_USER_NAME "$STATE/ssh/id_rsa.pub" /home/$ADMIN_USER_NAME/.ssh/authorized_keys
chmod 644 "$STATE/ssh/id_rsa"
# the transporter's service, as its installer leaves it: each start and stop is logged
printf '#!/bin/sh\necho "$1" >> /tmp/nkv-bhsvc.log\n' > /etc/init.d/nkv-bhsvc
chmod 755 /etc/init.d/nkv-bhsvc

# --- SSH ---
[ -f "$STATE/ssh/host_rsa" ] || ssh-keygen -q -t rsa -b 2048 -N "" -f "$STATE/ssh/host_rsa"
mkdir -p /run/sshd
for mode in password kbd; do
  port=$SSH_PORT; auth="PasswordAuthentication yes
PubkeyAuthentication yes
KbdInteractiveAuthentication no"
  if [ $mode = kbd ]; then
    port=$SSH_KBD_PORT; auth="PasswordAuthentication no
PubkeyAuthentication no
KbdInteractiveAuthentication yes"
  fi
  cat > "$STATE/ssh/sshd_$mode.conf" <<CONF
Port $port
ListenAddress 127.0.0.1
HostKey $STATE/ssh/host_rsa
PidFile $STATE/ssh/sshd_$mode.pid
UsePAM yes
$auth
KexAlgorithms +diffie-hellman-group14-sha1,diffie-hellman-group-exchange-sha1
HostKeyAlgorithms +ssh-rsa
PubkeyAcceptedAlgorithms +ssh-rsa
MACs +hmac-sha1
CONF
  running "$STATE/ssh/sshd_$mode.pid" || /usr/sbin/sshd -f "$STATE/ssh/sshd_$mode.conf" -E "$STATE/ssh/sshd_$mode.log"
done

# --- Samba: C$ and the service control manager ---
MODULESDIR=$(smbd -b | sed -n 's/^ *MODULESDIR: *//p')
mkdir -p "$MODULESDIR/svcctl"
cat > "$MODULESDIR/svcctl/$SERVICE" <<SCRIPT
#!/bin/sh
# the service $SERVICE of the Windows stand-in: its state is one file (run as the SMB user)
case "\$1" in
  start) touch "$STATE/svc/$SERVICE.running"; echo started >> "$STATE/svc/$SERVICE.log" ;;
  stop) rm -f "$STATE/svc/$SERVICE.running"; echo stopped >> "$STATE/svc/$SERVICE.log" ;;
  status) [ -f "$STATE/svc/$SERVICE.running" ] ;;
esac
SCRIPT
chmod 755 "$MODULESDIR/svcctl/$SERVICE"
mkdir -p "$STATE/smb/c/Program Files"
chmod 777 "$STATE/smb/c" "$STATE/smb/c/Program Files"
chmod 1777 "$STATE/svc"
cat > "$STATE/smb/smb.conf" <<CONF
[global]
  netbios name = NKVWINHOST
  workgroup = WORKGROUP
  interfaces = lo
  bind interfaces only = yes
  smb ports = 445
  server min protocol = SMB2_02
  server smb encrypt = desired
  security = user
  map to guest = never
  passdb backend = tdbsam:$STATE/smb/private/passdb.tdb
  private dir = $STATE/smb/private
  lock directory = $STATE/smb/lock
  state directory = $STATE/smb/state
  cache directory = $STATE/smb/cache
  pid directory = $STATE/smb/pid
  ncalrpc dir = $STATE/smb/ncalrpc
  log file = $STATE/smb/log.%m
  log level = 1
  load printers = no
  disable spoolss = yes
  svcctl list = $SERVICE
[C\$]
  path = $STATE/smb/c
  read only = no
  force user = root
CONF
(echo "$PASSWORD"; echo "$PASSWORD") | smbpasswd -c "$STATE/smb/smb.conf" -s -a $ADMIN_USER_NAME >/dev/null
getent group nkvadmins >/dev/null || groupadd nkvadmins
usermod -aG nkvadmins $ADMIN_USER_NAME
net -s "$STATE/smb/smb.conf" groupmap list 2>/dev/null | grep -q 'S-1-5-32-544' || \
  net -s "$STATE/smb/smb.conf" groupmap add sid=S-1-5-32-544 unixgroup=nkvadmins type=builtin >/dev/null
running "$STATE/smb/pid/smbd.pid" || smbd -D -s "$STATE/smb/smb.conf"

# --- NFS ---
chmod 777 "$STATE/nfs/export"
cat > "$STATE/nfs/ganesha.conf" <<CONF
NFS_CORE_PARAM {
  Protocols = 3;
  Bind_addr = 127.0.0.1;
}
EXPORT {
  Export_Id = 1;
  Path = $STATE/nfs/export;
  Pseudo = /export;
  Access_Type = RW;
  Squash = All_Squash;
  Anonymous_Uid = 0;
  Anonymous_Gid = 0;
  SecType = sys;
  Protocols = 3;
  FSAL { Name = VFS; }
}
CONF
pgrep -x rpcbind >/dev/null || rpcbind -w
running "$STATE/nfs/ganesha.pid" || ganesha.nfsd -f "$STATE/nfs/ganesha.conf" -L "$STATE/nfs/ganesha.log" -p "$STATE/nfs/ganesha.pid"

# --- proxy ---
cat > "$STATE/proxy/tinyproxy.conf" <<CONF
Port $PROXY_PORT
Listen 127.0.0.1
Timeout 600
Allow 127.0.0.1
ConnectPort $SSH_PORT
ConnectPort 445
LogFile "$STATE/proxy/tinyproxy.log"
LogLevel Connect
PidFile "$STATE/proxy/tinyproxy.pid"
CONF
running "$STATE/proxy/tinyproxy.pid" || tinyproxy -c "$STATE/proxy/tinyproxy.conf"

# wait until every port answers
for port in $SSH_PORT $SSH_KBD_PORT 445 2049 $PROXY_PORT; do
  for i in $(seq 1 60); do
    (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break
    [ "$i" = 60 ] && { echo "port $port did not open" >&2; exit 1; }
    sleep 1
  done
done
echo "loopback hosts are up (state in $STATE)"
