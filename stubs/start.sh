#!/usr/bin/env bash
# Runs the host stand-in on the built plugin jar: bash stubs/start.sh bukkit|bungee|velocity (after mvn -B verify).
set -euo pipefail
cd "$(dirname "$0")/.."
exec java -cp "stubs/target/antibot-stubs-6.1.31.jar:$(cat stubs/target/host.classpath)" standin.HostStandIn "$1" plugin/target/antibot.jar
