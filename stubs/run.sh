#!/usr/bin/env bash
# Starts the stand-in server with JarvisTranslator, DuneBan and every stand-in plug-in:
#   bash stubs/run.sh <server-folder-name>      (arrakis, lobby, giedi_prime, ...: the name is the server key)
# Builds once, lays out run/<name>/plugins and reads console lines from standard input (see standin.StandInServer).
set -euo pipefail
name=${1:?usage: bash stubs/run.sh <server-folder-name>}
cd "$(dirname "$0")/.."
export JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)
mvn -q -B -Dmaven.test.skip=true package
pids=()
trap 'for pid in "${pids[@]}"; do kill "$pid" 2>/dev/null || true; done' EXIT

# --- MariaDB (BAN helper): start it here ---
bash stubs/mariadb.sh

# --- website stand-in (WEB helper): start it here, add its pid to pids ---
# Answers come from run/website/<call>.json or <call>.<action>.json (write them first); each request is
# logged to run/website/requests.log. WEBSITE_PORT and WEBSITE_SECRET choose its port and the bridge secret.
website_port=${WEBSITE_PORT:-8765}
mkdir -p run/website "run/$name/plugins/DuneEss"
"$JAVA_HOME/bin/java" -cp "stubs/website/target/standin-website-1.0.0.jar:stubs/server/target/lib/*" standin.website.WebsiteStandIn run/website "$website_port" &
pids+=($!)
printf 'url: http://127.0.0.1:%s\nsecret: %s\n' "$website_port" "${WEBSITE_SECRET:-stand-in-website-bridge-secret-0001}" > "run/$name/plugins/DuneEss/website-bridge.yml"

mkdir -p "run/$name/plugins"
rm -f "run/$name/plugins/"*.jar
for jar in jarvis/target/*.jar duneban/target/*.jar stubs/*/target/*.jar; do
  case $jar in stubs/server/*|*/original-*|*-sources.jar|*-tests.jar) continue;; esac
  # Only plug-ins: jars that carry a plugin.yml.
  if "$JAVA_HOME/bin/jar" tf "$jar" | grep -qx plugin.yml; then cp "$jar" "run/$name/plugins/"; fi
done
"$JAVA_HOME/bin/java" -Dstdout.encoding=UTF-8 -cp "stubs/server/target/standin-server-1.0.0.jar:stubs/server/target/lib/*" standin.StandInServer "run/$name"
