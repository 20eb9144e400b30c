#!/usr/bin/env bash
# The start command: builds what is missing, prepares the stand-in base folder, starts the
# stand-in server and runs the program against it; the server stops when the program ends.
# Usage: ./start.sh [port]   (base folder: $IC_STANDIN_HOME, default $HOME/.ic-standin)
set -eu
cd "$(dirname "$0")"
root=$PWD
port=${1:-8089}
export IC_STANDIN_HOME=${IC_STANDIN_HOME:-$HOME/.ic-standin}
installer=$IC_STANDIN_HOME/installer

mvn -q -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt

mkdir -p "$installer/ProductChunks" "$IC_STANDIN_HOME/download"
# IC.config keeps its other keys (e.g. development=true); these three point the program here.
touch "$installer/IC.config"
{ grep -v -E '^(server\.url|xml\.root|probe\.host)=' "$installer/IC.config" || true
  echo "server.url=http://127.0.0.1:$port/"
  echo "xml.root=http://127.0.0.1:$port/ic-resources/"
  echo "probe.host=127.0.0.1"; } > "$installer/IC.config.new"
mv "$installer/IC.config.new" "$installer/IC.config"

java stubs/server/standin/StandinServer.java "$port" "$IC_STANDIN_HOME/server" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
until (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do
  kill -0 $server || exit 1
  sleep 0.3
done

export PATH="$root/stubs/bin:$PATH"
# web pages open through GIO, which finds the stand-in browser (stubs/bin/xdg-open) here
export XDG_DATA_DIRS="$root/stubs/share:${XDG_DATA_DIRS:-/usr/local/share:/usr/share}"
cd "$installer"
java -Djdk.gtk.version=3 -Djava.library.path="$root/target/native" -cp "$root/target/classes:$(cat "$root/target/classpath.txt")" \
    com.quarevia.installer.NewMain
