#!/bin/bash
# STAND-IN for the shop back end: runs stubs/server/ShopServer.java (see its header) on 127.0.0.1:80 and :443.
#   bash stubs/shop-server.sh              run the server in the foreground (Ctrl-C stops it)
#   bash stubs/shop-server.sh COMMAND...   start it in the background (log: target/shop/server.log), wait until it
#                                          answers, run COMMAND, stop the server, exit with COMMAND's status
# Once, in target/shop/: a self-signed certificate for the six shop hosts (server.p12), the trust store for the app's JVM
# (truststore.p12, password changeit) and the hosts file (hosts) that the pom hands to surefire. Needs root (ports 80/443).
set -u
ROOT=$(cd "$(dirname "$0")/.." && pwd)
D=$ROOT/target/shop
HOSTS="shop-api.example api.example shop-backend.example shop.example orders.example api.shop.example"
mkdir -p "$D"
if [ ! -f "$D/server.p12" ] || [ ! -f "$D/truststore.p12" ]; then
  rm -f "$D/server.p12" "$D/server.crt" "$D/truststore.p12"
  SAN=$(for h in $HOSTS; do printf 'dns:%s,' "$h"; done)ip:127.0.0.1
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=api.example, O=Shop stand-in" \
    -ext "SAN=$SAN" -keystore "$D/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1 &&
  keytool -exportcert -alias server -keystore "$D/server.p12" -storepass changeit -rfc -file "$D/server.crt" >/dev/null 2>&1 &&
  keytool -importcert -noprompt -alias server -file "$D/server.crt" \
    -keystore "$D/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1 ||
  { echo "shop-server.sh: keytool failed" >&2; rm -f "$D/server.p12" "$D/truststore.p12"; exit 1; }
fi
ADDR=${SHOP_ADDR:-127.0.0.1}  # another loopback address lets several checkouts run their own server
printf '127.0.0.1 localhost\n%s %s\n' "$ADDR" "$HOSTS" > "$D/hosts"

SERVER=(java "$ROOT/stubs/server/ShopServer.java" "$D" "$ROOT/stubs/server")
if [ $# -eq 0 ]; then
  exec "${SERVER[@]}"
fi

rm -f "$D/server.log"
"${SERVER[@]}" > "$D/server.log" 2>&1 &
PID=$!
trap 'kill $PID 2>/dev/null; wait $PID 2>/dev/null' EXIT
for _ in $(seq 1 300); do
  grep -q "^shop stand-in ready" "$D/server.log" && (exec 3<>/dev/tcp/$ADDR/80) 2>/dev/null && break
  kill -0 $PID 2>/dev/null || { echo "shop-server.sh: the server did not start:" >&2; cat "$D/server.log" >&2; exit 1; }
  sleep 0.2
done
grep -q "^shop stand-in ready" "$D/server.log" || { echo "shop-server.sh: the server did not answer in time" >&2; exit 1; }

"$@"
exit $?
