def v = projectVersion
["com/hp/oo/sdk/plugin-repo-builder-maven-plugin/$v/plugin-repo-builder-maven-plugin-${v}.jar",
 "com/hp/oo/sdk/plugin-repo-builder-maven-plugin/$v/plugin-repo-builder-maven-plugin-${v}.pom",
 'org/codehaus/plexus/plexus-utils/3.5.1/plexus-utils-3.5.1.jar',
 'org/apache/commons/commons-text/1.10.0/commons-text-1.10.0.jar',
 'org/apache/commons/commons-text/1.10.0/commons-text-1.10.0.pom',
 'org/apache/commons/commons-parent/54/commons-parent-54.pom',
 'org/apache/apache/27/apache-27.pom',
 'org/junit/junit-bom/5.9.0/junit-bom-5.9.0.pom',
 'it/it-lib/1.0/it-lib-1.0.pom',
 'it/it-bom/1.0/it-bom-1.0.pom'].each {
    assert new File(basedir, "target/repo/$it").isFile() : it
}
assert !new File(basedir, 'target/repo/org/apache/commons/commons-lang3').exists()
