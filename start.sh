#!/usr/bin/env bash
# Starts the launcher with its stand-ins (see README): the master-server stand-in, the IRC server
# ircd-hybrid, and a game folder holding the game stand-in. Both servers stay up for later starts.
set -e
cd "$(dirname "$0")"
port=8580
listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
[ -x /usr/sbin/ircd-hybrid ] || { apt-get update -qq && apt-get install -y -qq ircd-hybrid; }
mvn -q -B compile

# The code's Windows paths name one file each inside the install dir on Linux.
game="$PWD/target/game"
mkdir -p "$game"
install -m 755 stubs/game.sh "$game/\\Binaries\\Win32\\UDK.exe"
install -m 755 stubs/game.sh "$game/\\Binaries\\Win32\\UDK.com"
grep -qs '^RenX-Dir:' config.ini || printf '\r\nRenX-Dir:%s\r\n' "$game" >> config.ini

if ! listening 6667; then
    install -m 644 stubs/ircd.conf /tmp/launcher-ircd.conf
    runuser -u irc -- /usr/sbin/ircd-hybrid -foreground -configfile /tmp/launcher-ircd.conf &
fi
if ! listening $port; then
    java -cp target/classes masterserver.MasterServer $port stubs/masterserver &
fi

# Without a desktop session, GTK's folder chooser lists folders only through GIO's local file system.
export GIO_USE_VFS=local
mvn -q -B javafx:run "-Dlauncher.options=-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=$port -Djdk.net.hosts.file=$PWD/stubs/hosts"
