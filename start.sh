#!/usr/bin/env bash
# Builds the game, starts the ad-server stand-in on 127.0.0.1:8765 (app.jad points there) and then
# the game as a phone would start it: unnamed.WRAPPER with its JAD in MicroEmulator.
#   ./start.sh             in the emulator window
#   ./start.sh --headless  without a window
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
stubs=target/app-1.0.0-stubs.jar
java -cp "$stubs" adserver.AdServer 8765 stubs/adserver &
server=$!
trap 'kill $server' EXIT
main=org.microemu.app.Main
if [ "$1" = "--headless" ]; then main="-Djava.awt.headless=true org.microemu.app.Headless"; fi
java -cp "$(cat target/classpath.txt):$stubs" $main --quit \
  --appclasspath target/app-1.0.0.jar unnamed.WRAPPER --propertiesjad "$PWD/app.jad"
