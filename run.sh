#!/usr/bin/env bash
# Builds the game, starts the stand-ins (stubs/) and opens the game's JAD in MicroEmulator's window, 240x320.
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
java -Djdk.net.hosts.file=stubs/hosts -cp target/test-classes stubs.Stubs &
STUBS=$!
trap 'kill $STUBS 2>/dev/null' EXIT
sleep 2
# The game's classes load from the JVM's class path, as in the tests: MicroEmulator's own MIDlet class loader swaps
# java.util.Timer for its MIDletTimer, which never runs a task that a running task schedules (the gate's next step).
java -Djdk.net.hosts.file=stubs/hosts -cp target/microemulator.jar:target/game.jar org.microemu.app.Main \
    --usesystemclassloader --resizableDevice 240 320 game.AbstractMain --propertiesjad target/game.jad
