#!/usr/bin/env bash
# Builds the project and runs it in Tomcat 6 on a copy of example/ under target/base, beside
# UnboundID's in-memory LDAP server on port 10389 with stubs/directory.ldif. Ctrl-C stops both.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath
base="$PWD/target/base"
rm -rf "$base" && cp -r example "$base"
cp="target/security-1.0-SNAPSHOT.jar:$(cat target/classpath)"
java -cp "$cp" com.unboundid.ldap.listener.InMemoryDirectoryServerTool --baseDN dc=example,dc=com \
	--port 10389 --ldifFile stubs/directory.ldif &
ldap=$!
trap 'kill $ldap 2>/dev/null' EXIT
# Tomcat 6 clears its web apps' references by reflection when it stops.
opens=""
for p in java.lang java.util java.util.concurrent java.io; do opens="$opens --add-opens java.base/$p=ALL-UNNAMED"; done
java $opens -cp "$cp" -Dcatalina.home="$base" -Dcatalina.base="$base" \
	-Djava.security.auth.login.config="$base/conf/jaas.config" \
	-Dzalnenex.config="$base/conf/zalnenex.properties" org.apache.catalina.startup.Catalina start
