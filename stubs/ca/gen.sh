#!/bin/bash
# Stand-in PKI: makes the CA whose certificate the app ships (src/main/assets/certificate_mbfrs.crt),
# the local servers' certificate for every name in stubs/hosts, signed by that CA (server.p12 for
# the Java backend), and truststore.p12 (the CA only) for the JVM's -Djavax.net.ssl.trustStore.
# Run once, and again after a name is added to stubs/hosts (an existing CA is kept); its outputs are
# kept in stubs/ca. Passwords of the PKCS12 files: "changeit".
set -e
cd "$(dirname "$0")"
names=$(grep -v '^#' ../hosts | awk '{for(i=2;i<=NF;i++) print $i}' | sort -u)
san=$(for n in $names; do printf 'DNS:%s,' "$n"; done)IP:127.0.0.1
[ -f ca.key ] || openssl req -x509 -newkey rsa:2048 -nodes -days 7300 -keyout ca.key -out ca.crt \
  -subj "/O=Melsavo stand-in/CN=Melsavo stand-in CA" -addext basicConstraints=critical,CA:TRUE \
  -addext keyUsage=critical,keyCertSign,cRLSign
openssl req -newkey rsa:2048 -nodes -keyout server.key -out server.csr -subj "/CN=www.dating-app.example"
openssl x509 -req -in server.csr -CA ca.crt -CAkey ca.key -CAcreateserial -days 7000 -out server.crt \
  -extfile <(printf 'subjectAltName=%s\nextendedKeyUsage=serverAuth\nbasicConstraints=CA:FALSE\n' "$san")
rm -f server.csr ca.srl
cat server.crt ca.crt > chain.crt
openssl pkcs12 -export -in chain.crt -inkey server.key -name server -out server.p12 -passout pass:changeit
rm -f chain.crt truststore.p12
keytool -importcert -noprompt -alias melsavo-ca -file ca.crt -keystore truststore.p12 -storetype PKCS12 -storepass changeit
cp ca.crt ../../src/main/assets/certificate_mbfrs.crt
