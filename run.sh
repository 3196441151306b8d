#!/usr/bin/env bash
# Starts a real Eclipse 4.26 IDE workbench (Debian's packages and a few bundles from Maven Central)
# with this plug-in installed from the project root. Needs a display; without one: xvfb-run -a ./run.sh
set -euo pipefail
cd "$(dirname "$0")"
root=$(pwd)
sudo=$([ "$(id -u)" = 0 ] || echo sudo)

debs="libeclipse-ui-ide-application-java libeclipse-ui-navigator-resources-java libequinox-event-java libfelix-scr-java
	libbatik-java libcommons-jxpath-java libeclipse-emf-ecore-change-java libjna-java libxz-java libicu4j-java
	libatinject-jsr330-api-java libgeronimo-annotation-1.3-spec-java libxml-commons-external-java libxmlgraphics-commons-java"
missing=$(for p in $debs; do dpkg -s "$p" >/dev/null 2>&1 || echo "$p"; done)
if [ -n "$missing" ]; then
	$sudo apt-get update -qq
	$sudo env DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $missing
fi

mvn -B -q compile

# Bundles that Debian lacks; Debian's SWT says 3.114 in its manifest, which org.eclipse.jface.text refuses.
bundles=target/bundles
mkdir -p $bundles
for artifact in org.osgi:org.osgi.service.prefs:1.1.2 org.osgi:org.osgi.service.event:1.4.1 org.osgi:org.osgi.service.cm:1.6.1 \
		org.osgi:org.osgi.service.component:1.5.1 org.osgi:org.osgi.service.component.annotations:1.5.1 \
		org.osgi:org.osgi.service.metatype:1.4.1 org.osgi:org.osgi.service.device:1.1.1 org.osgi:org.osgi.service.provisioning:1.2.0 \
		org.osgi:org.osgi.service.upnp:1.2.1 org.osgi:org.osgi.service.useradmin:1.1.1 org.osgi:org.osgi.service.wireadmin:1.0.2 \
		org.osgi:org.osgi.util.promise:1.2.0 org.osgi:org.osgi.util.function:1.2.0 javax.servlet:javax.servlet-api:3.1.0 \
		org.bouncycastle:bcpg-jdk18on:1.72 org.bouncycastle:bcprov-jdk18on:1.72 org.eclipse.platform:org.eclipse.swt:3.121.0 \
		org.eclipse.platform:org.eclipse.swt.gtk.linux.$(uname -m):3.121.0; do
	IFS=: read -r group name version <<< "$artifact"
	[ -f $bundles/$name-$version.jar ] || mvn -B -q dependency:copy -Dartifact="$artifact" -DoutputDirectory=$bundles
done

jars=$(ls /usr/lib/eclipse/plugins/*.jar | grep -v '/org\.eclipse\.osgi_'
	for j in org.apache.felix.scr atinject-jsr330-api geronimo-annotation-1.3-spec icu4j xml-apis-ext xmlgraphics-commons \
			commons-jxpath jna jna-platform xz; do echo /usr/share/java/$j.jar; done
	ls /usr/share/java/batik-*.jar | grep -v -- '-[0-9][0-9.]*\.jar$'
	ls "$root"/$bundles/*.jar)
list=
for j in $jars; do
	case $(basename "$j") in
		org.apache.felix.scr.jar) j=$j@1:start ;;
		org.eclipse.equinox.common_*|org.eclipse.equinox.event_*) j=$j@2:start ;;
		org.eclipse.core.runtime_*) j=$j@start ;;
	esac
	list=$list${list:+,}reference:file:$j
done
mkdir -p target/configuration
cat > target/configuration/config.ini <<INI
osgi.bundles=$list,reference:file:$root/
osgi.bundles.defaultStartLevel=4
INI

# Java 17: the plug-in installs a security manager, which later Java releases refuse by default.
# useCodebaseOnly=false lets RMI load the sender's event classes from the codebase that the sender names.
exec java -Djava.rmi.server.useCodebaseOnly=false -cp /usr/lib/eclipse/plugins/org.eclipse.osgi_3.18.200.jar \
	org.eclipse.core.runtime.adaptor.EclipseStarter -configuration "file:$root/target/configuration/" \
	-data "$root/target/workspace" -application org.eclipse.ui.ide.workbench -consoleLog -nosplash
