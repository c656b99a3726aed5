#!/bin/sh
# Starts a real Eclipse 4.26 IDE workbench, assembled from Debian's Eclipse packages, with the
# plug-in's three bundles installed; under Xvfb when there is no display.
#   usage: ./eclipse.sh [FOLDER]   (FOLDER defaults to ./eclipse-run)
# FOLDER keeps the configuration and the workspace (FOLDER/workspace, its log in
# FOLDER/workspace/.metadata/.log), so what the plug-in stores survives a restart.
set -eu
cd "$(dirname "$0")"
mkdir -p "${1:-eclipse-run}"
OUT=$(cd "${1:-eclipse-run}" && pwd)
J=/usr/share/java
C=$J/osgi.cmpn-7.0.0.jar

# Debian's Eclipse, and what starts it without a display
if [ ! -e /usr/lib/eclipse/plugins ] || [ ! -e $J/org.apache.felix.scr.jar ] || ! command -v xvfb-run >/dev/null; then
    apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y libeclipse-ui-ide-application-java \
        libeclipse-team-ui-java libeclipse-search-java libeclipse-ui-navigator-resources-java \
        libeclipse-emf-ecore-change-java libeclipse-ui-themes-java libequinox-event-java libfelix-scr-java \
        libbatik-java libcommons-jxpath-java libswt-cairo-gtk-4-jni xvfb unzip
fi

# the bundles, built when a source is newer than its jar
JARS="com.elbelix.fisheye/target/com.elbelix.fisheye-1.0.0.jar com.elbelix.fisheye.core/target/com.elbelix.fisheye.core-1.0.0.jar com.elbelix.fisheye.ui/target/com.elbelix.fisheye.ui-1.0.0.jar"
for jar in $JARS; do
    module=${jar%%/*}
    if [ ! -e "$jar" ] || [ -n "$(find "$module/src/main" "$module/META-INF" "$module/pom.xml" $module/plugin.xml -newer "$jar" 2>/dev/null)" ]; then
        mvn -B -q package -DskipTests
        break
    fi
done

# Equinox configuration: every Debian bundle, manifest-only wrappers over Debian's plain jars
# (SWT is re-versioned to the 3.122.0 that its 4.26 natives are), and the plug-in's bundles
rm -rf "$OUT/configuration" "$OUT/wrap"
mkdir -p "$OUT/configuration" "$OUT/workspace"
pkgs() { for j; do unzip -Z1 "$j"; done | grep '\.class$' | sed 's,/[^/]*$,,' | sort -u | tr / .; }
wrap() { # BSN VERSION "JARS" EXPORTS [IMPORTS]
    d="$OUT/wrap/$1"; mkdir -p "$d/META-INF"
    { echo "Bundle-ManifestVersion: 2"; echo "Bundle-SymbolicName: $1"; echo "Bundle-Version: $2"
      echo "Bundle-ClassPath: $(for x in $3; do printf 'external:%s,' $x; done | sed 's/,$//')"
      echo "Export-Package: $4"; [ -z "${5:-}" ] || echo "Import-Package: $5"; } > "$d/META-INF/MANIFEST.MF"
    echo "$d"; }
SWT=$(ls /usr/lib/java/swt-gtk-*.jar | head -1)
W="$(wrap org.osgi.service.event 1.4.0 $C 'org.osgi.service.event;version=1.4.0' org.osgi.framework)
$(wrap org.osgi.service.prefs 1.1.1 $C 'org.osgi.service.prefs;version=1.1.1')
$(wrap org.osgi.util.promise 1.1.1 $C 'org.osgi.util.promise;version=1.1.1,org.osgi.util.function;version=1.1.0' org.osgi.framework)
$(wrap org.osgi.service.component 1.4.0 $C 'org.osgi.service.component;version=1.4.0,org.osgi.service.component.runtime;version=1.4.0,org.osgi.service.component.runtime.dto;version=1.4.0' 'org.osgi.framework,org.osgi.dto,org.osgi.framework.dto,org.osgi.util.promise')
$(wrap org.osgi.service.cm 1.6.0 $C 'org.osgi.service.cm;version=1.6.0' org.osgi.framework)
$(wrap org.osgi.service.metatype 1.4.0 $C 'org.osgi.service.metatype;version=1.4.0' org.osgi.framework)
$(wrap org.bouncycastle.debian 1.72.0 "$J/bcprov-1.72.jar $J/bcpg-1.72.jar" "$(pkgs $J/bcprov-1.72.jar $J/bcpg-1.72.jar | sed 's/$/;version=1.72.0/' | paste -sd, -)")
$(wrap org.eclipse.swt 3.122.0 "$SWT" "$(pkgs "$SWT" | paste -sd, -)")
$(wrap org.apache.commons.jxpath 1.3.0 $J/commons-jxpath-1.3.jar "$(pkgs $J/commons-jxpath-1.3.jar | sed 's/$/;version=1.3/' | paste -sd, -)" 'javax.servlet;resolution:=optional,javax.servlet.http;resolution:=optional,javax.xml.parsers,javax.xml.transform,javax.xml.transform.dom,org.w3c.dom')"
B="$(ls /usr/lib/eclipse/plugins/*.jar | grep -v -e /org.eclipse.osgi_ -e /org.eclipse.osgi.services_)
$(for n in atinject-jsr330-api geronimo-annotation-1.3-spec org.apache.felix.scr icu4j jna jna-platform xz xml-apis-ext batik-css batik-util batik-i18n batik-gui-util; do echo $J/$n.jar; done)
$W"
for jar in $JARS; do
    B="$B
$(readlink -f "$jar")"
done
BUNDLES=$(echo "$B" | while read -r p; do case "$p" in
    */org.apache.felix.scr.jar|*/org.eclipse.equinox.common_*|*/org.eclipse.equinox.event_*) s=@2:start;;
    */org.eclipse.core.runtime_*|*/target/com.elbelix.fisheye*) s=@start;; *) s=;; esac
  echo "reference:file:$p$s"; done | paste -sd, -)
cat > "$OUT/configuration/config.ini" <<EOF
osgi.bundles=$BUNDLES
osgi.bundles.defaultStartLevel=4
osgi.compatibility.bootdelegation=true
osgi.install.area=file:$OUT/
osgi.instance.area=file:$OUT/workspace/
eclipse.application=org.eclipse.ui.ide.workbench
EOF

# EclipseStarter.main leaves the framework running when the workbench closes, so its bundles are
# never stopped; EclipseStarter.run stops them
cat > "$OUT/Launch.java" <<EOF
public class Launch {
    public static void main(String[] args) throws Exception {
        Object code = org.eclipse.core.runtime.adaptor.EclipseStarter.run(args, null);
        System.exit(code instanceof Integer ? (Integer) code : 0);
    }
}
EOF
set -- java ${JAVA_OPTS:-} -Xmx1g -Dosgi.configuration.cascaded=false -cp $J/eclipse-osgi.jar "$OUT/Launch.java" \
    -configuration "$OUT/configuration" -data "$OUT/workspace" -consoleLog -nosplash -clean
if [ -z "${DISPLAY:-}" ]; then
    set -- xvfb-run -a -s '-screen 0 1280x900x24' "$@"
fi
exec "$@"
