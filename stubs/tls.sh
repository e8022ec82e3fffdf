#!/bin/sh
# Stand-in for the app's backend (tests and the start command): makes the TLS material of the stub
# server. Usage: tls.sh OUTDIR. Writes OUTDIR/stub-keystore.p12 (key and certificate for every
# https *.example name the app and the stub data use), OUTDIR/stub-truststore.p12 (that certificate,
# trusted) and OUTDIR/hosts (a JDK hosts file mapping the names to 127.0.0.1). Password: changeit.
# Runs again only when a file is missing.
set -e
OUT=${1:?usage: tls.sh OUTDIR}
HOSTS="anime-portal.example media-portal.example catalog.example streaming.example videoportal.example streaming-site.example"
mkdir -p "$OUT"
[ -f "$OUT/stub-keystore.p12" ] && [ -f "$OUT/stub-truststore.p12" ] && [ -f "$OUT/hosts" ] && exit 0
rm -f "$OUT/stub-keystore.p12" "$OUT/stub-truststore.p12" "$OUT/stub.crt" "$OUT/hosts"
SAN=$(for h in $HOSTS; do printf 'dns:%s,' "$h"; done)ip:127.0.0.1
keytool -genkeypair -noprompt -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=anime-portal.example" -ext "san=$SAN" \
  -keystore "$OUT/stub-keystore.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -noprompt -alias stub -keystore "$OUT/stub-keystore.p12" -storepass changeit -rfc -file "$OUT/stub.crt"
keytool -importcert -noprompt -alias stub -file "$OUT/stub.crt" \
  -keystore "$OUT/stub-truststore.p12" -storetype PKCS12 -storepass changeit
{ echo "127.0.0.1 localhost"; for h in $HOSTS; do echo "127.0.0.1 $h"; done; } > "$OUT/hosts"
