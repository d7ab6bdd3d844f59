import static groovy.io.FileType.FILES

def log = new File(basedir, 'build.log').text
assert log.contains('0 artifacts were copied successfully !')
assert !new File(basedir, 'target/repo2').listFiles()
def repo = new File(basedir, 'target/repo')
def copied = []
repo.eachFileRecurse(FILES) { copied << repo.toPath().relativize(it.toPath()).toString() }
assert copied.size() == 5
for (f in copied) assert log.contains("[SKIPPED] /$f\n") : f
