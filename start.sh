#!/bin/sh
# Starts the app on the phone stand-in (Robolectric), from WelcomeActivity, with the server
# stand-in (stubs/server.py) up for the run. What a person does comes from standard input
# (see src/test/java/com/lanmera/wdhyk/phone/Start.java).
set -e
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/hosts -Djava.io.tmpdir=target/tmp \
    -cp "target/test-classes:target/classes:target/aar/monitor/classes.jar:target/aar/espresso-idling-resource/classes.jar:$(cat target/test.classpath)" \
    org.junit.runner.JUnitCore com.lanmera.wdhyk.phone.Start
