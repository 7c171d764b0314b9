# AndroidX classes into target/classes, resources into target/app.apk (Debian's aapt)
set -e
mkdir -p target/aar && cd target
g() { G=$1 V=$2 T=$3; shift 3; for a; do
    L="$L<artifactItem><groupId>$G</groupId><artifactId>$a</artifactId><version>$V</version><type>$T</type></artifactItem>"; done; }
if [ ! -d deps ]; then
    g androidx.compose.ui 1.7.6 aar ui-android ui-geometry-android ui-graphics-android ui-text-android ui-unit-android ui-util-android
    g androidx.compose.foundation 1.7.6 aar foundation-android foundation-layout-android
    g androidx.compose.animation 1.7.6 aar animation-android animation-core-android
    g androidx.compose.runtime 1.7.6 aar runtime-android runtime-saveable-android
    g androidx.compose.material 1.7.6 aar material-ripple-android
    g androidx.compose.material3 1.3.1 aar material3-android
    g androidx.activity 1.9.3 aar activity activity-compose
    g androidx.lifecycle 2.8.7 aar lifecycle-runtime-android lifecycle-runtime-compose-android lifecycle-viewmodel-android \
        lifecycle-viewmodel-savedstate
    g androidx.lifecycle 2.8.7 jar lifecycle-common-jvm
    g androidx.core 1.13.1 aar core
    g androidx.savedstate 1.2.1 aar savedstate
    g androidx.emoji2 1.3.0 aar emoji2
    g androidx.customview 1.0.0 aar customview-poolingcontainer
    g androidx.arch.core 2.2.0 aar core-runtime
    g androidx.arch.core 2.2.0 jar core-common
    g androidx.test 1.8.0 aar monitor
    g androidx.collection 1.4.4 jar collection-jvm
    g org.jetbrains.kotlinx 1.9.0 jar kotlinx-coroutines-android kotlinx-coroutines-core-jvm
    g com.squareup.okhttp3 4.12.0 jar okhttp
    g com.squareup.okio 3.6.0 jar okio-jvm
    echo "<project><modelVersion>4.0.0</modelVersion><groupId>d</groupId><artifactId>d</artifactId><version>1</version><build>
<plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><configuration>
<outputDirectory>$PWD/deps</outputDirectory><artifactItems>$L</artifactItems></configuration></plugin></plugins></build></project>" >deps.xml
    mvn -q -B -f deps.xml dependency:copy
    for f in deps/*.aar; do unzip -qo $f -d aar/$(basename $f .aar); done
    for f in deps/*.jar aar/*/classes.jar; do unzip -qo $f -d classes; done
    sed -i -e 's/<id /<item type="id" /' -e /android:lStar/d aar/*/res/values/values.xml
fi
mkdir -p gen
aapt p -fm --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $(for r in aar/*/res; do echo -S $r; done) \
    -I /usr/share/android-framework-res/framework-res.apk -F app.apk -J gen \
    --extra-packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/*/AndroidManifest.xml | paste -sd:)
rm gen/ru/belnoro/videoteka/R.java
javac -d classes $(find gen -name R.java)
