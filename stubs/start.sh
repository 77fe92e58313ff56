#!/usr/bin/env bash
# The start: makes the resource pack, serves it from this machine with nginx on 127.0.0.1:18080,
# points both resource channels at it and runs the app under Robolectric (stubs/java/.../Start.java).
set -euo pipefail
cd "$(dirname "$0")/.."
PATH=$PATH:/usr/sbin
command -v nginx >/dev/null || { apt-get update && apt-get install -y nginx; }
mvn -B -q test-compile
mkdir -p target/www
java -cp target/test-classes com.solrarex.update.ResourcePack target/www/hotupdate.zip
serve=(nginx -p "$PWD/target" -c "$PWD/stubs/nginx.conf" -g "user $(id -un) $(id -gn);")
"${serve[@]}"
trap '"${serve[@]}" -s stop 2>/dev/null' EXIT
mvn -B -q surefire:test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false \
    -Dsolrarex.channels=http://127.0.0.1:18080/hotupdate.zip,http://localhost:18080/hotupdate.zip
