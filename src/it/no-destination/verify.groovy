def log = new File(basedir, 'build.log').text
assert log.contains('Plugin repo will not be created since [destination] parameter is not defined.')
assert log.contains('0 artifacts were copied successfully !')
