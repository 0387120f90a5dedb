#!/usr/bin/env bash
# Starts or stops the stand-in servers (StubServer.java) on 127.0.0.1:443 and :80.
# usage: stubs/server/run.sh start|stop     (state and data under target/stub-server)
# BOARD_MODERATOR names the theme board's moderator account (default moderator@keyscafe.example).
set -euo pipefail
cd "$(dirname "$0")/../.."
out=target/stub-server
case "${1:-start}" in
start)
  mkdir -p "$out/classes" "$out/data"
  javac -nowarn -d "$out/classes" stubs/server/*.java
  if [ ! -f "$out/trust.p12" ] || [ stubs/server/hosts -nt "$out/trust.p12" ]; then
    rm -f "$out/server.p12" "$out/trust.p12"
    san=$(grep -v '^#' stubs/server/hosts | awk '{for (i = 2; i <= NF; i++) printf "dns:%s,", $i}' | sed 's/,$//')
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub-server \
      -ext "SAN=$san" -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
    keytool -exportcert -alias stub -keystore "$out/server.p12" -storepass changeit -file "$out/server.cer" >/dev/null 2>&1
    keytool -importcert -noprompt -alias stub -file "$out/server.cer" -keystore "$out/trust.p12" \
      -storetype PKCS12 -storepass changeit >/dev/null 2>&1
  fi
  [ -f "$out/pid" ] && kill "$(cat "$out/pid")" 2>/dev/null || true
  java -Dstub.keystore="$out/server.p12" -Dboard.moderator="${BOARD_MODERATOR:-moderator@keyscafe.example}" -cp "$out/classes" StubServer "$out/data" >"$out/log" 2>&1 &
  echo $! >"$out/pid"
  for _ in $(seq 1 50); do grep -q "stub server on" "$out/log" 2>/dev/null && break; sleep 0.2; done
  cat "$out/log"
  ;;
stop)
  [ -f "$out/pid" ] && kill "$(cat "$out/pid")" 2>/dev/null || true
  rm -f "$out/pid"
  ;;
esac
