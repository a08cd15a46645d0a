#!/usr/bin/env bash
# Builds the game, starts the stand-ins (stubs/) and opens the game's JAD in MicroEmulator's window, 240x320.
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
java -Djdk.net.hosts.file=stubs/hosts -cp target/test-classes stubs.Stubs &
STUBS=$!
trap 'kill $STUBS 2>/dev/null' EXIT
sleep 2
java -Djdk.net.hosts.file=stubs/hosts -cp target/microemulator.jar org.microemu.app.Main \
    --resizableDevice 240 320 --appclasspath target/game.jar game.AbstractMain --propertiesjad target/game.jad
