#!/usr/bin/env bash
# Run by Maven in generate-sources: fetches the AndroidX AARs one by one (their POMs don't resolve
# transitively), unpacks their classes onto target/classes (the test ones onto target/test-classes),
# then links the app's and the libraries' resources with aapt into target/resources.ap_ and compiles
# the libraries' R classes (the app keeps its own R.java).
set -e
cd "$(dirname "$0")"
T=target A=target/aar
main="androidx.activity:activity:1.9.3 androidx.activity:activity-compose:1.9.3
androidx.annotation:annotation-experimental:1.4.1 androidx.arch.core:core-runtime:2.2.0 androidx.autofill:autofill:1.0.0
androidx.compose.animation:animation-android androidx.compose.animation:animation-core-android
androidx.compose.foundation:foundation-android androidx.compose.foundation:foundation-layout-android
androidx.compose.material:material-icons-core-android androidx.compose.material:material-ripple-android
androidx.compose.material3:material3-android:1.3.1 androidx.compose.runtime:runtime-android
androidx.compose.runtime:runtime-saveable-android androidx.compose.ui:ui-android androidx.compose.ui:ui-geometry-android
androidx.compose.ui:ui-graphics-android androidx.compose.ui:ui-text-android androidx.compose.ui:ui-unit-android
androidx.compose.ui:ui-util-android androidx.core:core:1.13.1 androidx.core:core-ktx:1.13.1
androidx.customview:customview-poolingcontainer:1.0.0 androidx.emoji2:emoji2:1.3.0 androidx.graphics:graphics-path:1.0.1
androidx.interpolator:interpolator:1.0.0 androidx.lifecycle:lifecycle-livedata-core:2.8.7
androidx.lifecycle:lifecycle-process:2.8.7 androidx.lifecycle:lifecycle-runtime-android:2.8.7
androidx.lifecycle:lifecycle-runtime-compose-android:2.8.7 androidx.lifecycle:lifecycle-viewmodel-android:2.8.7
androidx.lifecycle:lifecycle-viewmodel-compose-android:2.8.7 androidx.lifecycle:lifecycle-viewmodel-savedstate:2.8.7
androidx.profileinstaller:profileinstaller:1.3.1 androidx.savedstate:savedstate:1.2.1 androidx.savedstate:savedstate-ktx:1.2.1
androidx.startup:startup-runtime:1.1.1 androidx.tracing:tracing:1.1.0 androidx.versionedparcelable:versionedparcelable:1.1.1"
test="androidx.compose.ui:ui-test-android androidx.compose.ui:ui-test-junit4-android androidx.test:core:1.7.0
androidx.test:monitor:1.8.0 androidx.test:runner:1.7.0 androidx.test.espresso:espresso-core:3.7.0
androidx.test.espresso:espresso-idling-resource:3.7.0 androidx.test.ext:junit:1.3.0 androidx.test.services:storage:1.6.0"
if [ ! -f $A/done ]; then
  rm -rf $A; mkdir -p $A
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
    for c in $main $test; do IFS=: read g a v <<<"$c"
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>${v:-1.7.6}</version><type>aar</type>"\
"<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"; done
    echo '</dependencies></project>'; } > $A/pom.xml
  mvn -q -B -f $A/pom.xml dependency:copy-dependencies -DoutputDirectory=files
  for c in $main $test; do IFS=: read g a v <<<"$c"
    d=$A/x/$g.$a; out=$T/classes; [[ " $test " == *" $c "* ]] && out=$T/test-classes
    mkdir -p $d $out; unzip -qo $A/files/$a-${v:-1.7.6}.aar -d $d
    for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out; done
    if [ -s $d/R.txt ] && [ -d $d/res ]; then
      sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml >> $A/packages
      find $d/res -name '*.xml' | xargs -r sed -i -E 's/<id name="([^"]*)" *\/>/<item type="id" name="\1"\/>/g;
        s/<attr name="android:lStar" *\/>/<attr name="android_lStar" format="float"\/>/g'
      echo "-S $d/res" >> $A/res
    fi
  done
  touch $A/done
fi
rm -rf $T/gen; mkdir -p $T/gen
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $(cat $A/res) \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $(paste -sd: $A/packages) -J $T/gen -F $T/resources.ap_
rm $T/gen/me/zendevex/mobile/R.java
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
