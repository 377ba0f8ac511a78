#!/usr/bin/env bash
# Starts the OrientDB server (127.0.0.1:2424, in the background) with the sample projects DEMO and DEMO2 loaded.
# Run from the project folder after `mvn -B package -DskipTests`. The server's log: target/orientdb/server.log.
set -euo pipefail
OPENS="--add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.util=ALL-UNNAMED --add-opens java.base/java.nio=ALL-UNNAMED --add-opens java.base/sun.nio.ch=ALL-UNNAMED --add-opens java.base/jdk.internal.ref=ALL-UNNAMED"
rm -rf target/orientdb target/repository && mkdir -p target/orientdb && cp -r sample/orientdb/config target/orientdb/
java $OPENS -DORIENTDB_HOME=target/orientdb -Dorientdb.config.file=target/orientdb/config/orientdb-server-config.xml \
  -cp "target/classes:target/lib/*" com.orientechnologies.orient.server.OServerMain < /dev/null > target/orientdb/server.log 2>&1 &
echo $! > target/orientdb/server.pid
until grep -aq "Server is active" target/orientdb/server.log; do sleep 1; done
for P in DEMO DEMO2; do
  java $OPENS -cp "target/lib/*" com.orientechnologies.orient.console.OConsoleDatabaseApp \
    "create database remote:127.0.0.1:2424/$P root ezdemo plocal graph; load script sample/schema.osql; $(for f in sample/$P/*.osql; do printf 'load script %s; ' "$f"; done)load script sample/derived.osql" > target/orientdb/load-$P.log
done
echo "OrientDB server running (pid $(cat target/orientdb/server.pid)), sample projects DEMO and DEMO2 loaded."
