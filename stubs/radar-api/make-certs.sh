#!/usr/bin/env bash
# Makes the TLS material for RadarApiServer.java in <outDir>: server.p12 (the
# server's key, alias "radar", password "changeit"), radar.crt, truststore.p12
# and a hosts file mapping image-api.radar.example and radar-images.example to
# 127.0.0.1. These are the setting which points the app's unchanged URLs at the
# stand-in server:
#   java -Djdk.net.hosts.file=<outDir>/hosts \
#        -Djavax.net.ssl.trustStore=<outDir>/truststore.p12 \
#        -Djavax.net.ssl.trustStorePassword=changeit ...
# Does nothing if <outDir>/truststore.p12 already exists.
# Usage: make-certs.sh <outDir>
set -e

if [ $# -ne 1 ]; then
  echo "usage: $0 <outDir>" >&2
  exit 2
fi
OUT="$1"
mkdir -p "$OUT"
if [ -e "$OUT/truststore.p12" ]; then
  exit 0
fi

if [ -n "$JAVA_HOME" ]; then
  KEYTOOL="$JAVA_HOME/bin/keytool"
else
  KEYTOOL=keytool
fi

cd "$OUT"
"$KEYTOOL" -genkeypair -alias radar -keyalg RSA -keysize 2048 -validity 36500 \
  -dname "CN=radar-test" -ext "SAN=dns:image-api.radar.example,dns:radar-images.example,dns:localhost,ip:127.0.0.1" \
  -keystore server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
"$KEYTOOL" -exportcert -rfc -alias radar -keystore server.p12 -storepass changeit -file radar.crt
"$KEYTOOL" -importcert -noprompt -alias radar -file radar.crt -keystore truststore.p12 -storetype PKCS12 -storepass changeit
printf '127.0.0.1 image-api.radar.example radar-images.example localhost\n' > hosts
