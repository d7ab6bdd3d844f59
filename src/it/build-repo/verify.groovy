def v = projectVersion
["com/hp/oo/sdk/plugin-repo-builder-maven-plugin/$v/plugin-repo-builder-maven-plugin-${v}.jar",
 "com/hp/oo/sdk/plugin-repo-builder-maven-plugin/$v/plugin-repo-builder-maven-plugin-${v}.pom",
 'org/codehaus/plexus/plexus-utils/3.5.1/plexus-utils-3.5.1.jar',
 'org/codehaus/plexus/plexus-utils/3.5.1/plexus-utils-3.5.1.pom',
 'org/codehaus/plexus/plexus/10/plexus-10.pom'].each {
    assert new File(basedir, "target/repo/$it").isFile() : it
}
assert new File(basedir, 'build.log').text.contains('5 artifacts were copied successfully !')
