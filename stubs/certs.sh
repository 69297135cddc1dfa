#!/bin/bash
# Stand-in for the app's servers: TLS material. Makes in DIR (default target/standin) a self-signed
# keystore for streaming.example, music.streaming.example and music.example (server.p12), a PKCS12
# trust store holding only that cert (truststore.p12, password changeit), the PEM cert + key the
# Python stand-in serves with (cert.pem, key.pem) and a hosts file mapping the names to 127.0.0.1.
# ADDR (second argument, default 127.0.0.1) is the loopback address the stand-in listens on.
# Idempotent: does nothing when all files exist.
set -euo pipefail
D="${1:-target/standin}"; mkdir -p "$D"; P=changeit
if [ -f "$D/server.p12" ] && [ -f "$D/truststore.p12" ] && [ -f "$D/cert.pem" ] && [ -f "$D/key.pem" ] && [ -f "$D/hosts" ] && [ -d "$D/android-root" ]; then exit 0; fi
rm -f "$D/server.p12" "$D/truststore.p12" "$D/cert.pem" "$D/key.pem"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=streaming.example" \
  -ext "SAN=dns:streaming.example,dns:music.streaming.example,dns:music.example" \
  -keystore "$D/server.p12" -storetype PKCS12 -storepass $P -keypass $P
keytool -exportcert -rfc -alias standin -keystore "$D/server.p12" -storepass $P -file "$D/cert.pem"
keytool -importcert -noprompt -alias standin -file "$D/cert.pem" -keystore "$D/truststore.p12" -storetype PKCS12 -storepass $P
openssl pkcs12 -in "$D/server.p12" -passin pass:$P -nodes -nocerts 2>/dev/null | sed -n '/-----BEGIN/,/-----END/p' > "$D/key.pem"
# the same cert as an Android system CA (the app's network security config trusts system CAs): ANDROID_ROOT=DIR/android-root
mkdir -p "$D/android-root/etc/security/cacerts"
cp "$D/cert.pem" "$D/android-root/etc/security/cacerts/$(openssl x509 -subject_hash_old -noout -in "$D/cert.pem").0"
echo "${2:-127.0.0.1} streaming.example music.streaming.example music.example" > "$D/hosts"
