# Build step run by Maven (generate-sources): puts the Android libraries that pom.xml copies
# into target/libs (target/test-libs) on the class path of target/classes (target/test-classes),
# writes each AAR's R class with fresh non-zero ids, and compiles the app's resources with aapt.
import io, os, re, subprocess, zipfile

ids = {}


def extract(data, out):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for name in jar.namelist():
            if not name.endswith('/') and not re.match(r'META-INF/.*\.(SF|RSA|DSA)$', name):
                path = os.path.join(out, name)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                with open(path, 'wb') as f:
                    f.write(jar.read(name))


def r_class(package, r_txt):
    types = {}
    for line in r_txt.splitlines():
        kind, type_, name, value = line.split(' ', 3)
        if kind == 'int' and type_ != 'styleable':
            value = '0x%08x' % ids.setdefault((type_, name), 0x7f200000 + len(ids))
        types.setdefault(type_, []).append('public static %s %s = %s;' % (kind, name, value))
    body = ''.join('public static final class %s {%s}\n' % (t, ' '.join(f)) for t, f in types.items())
    return 'package %s;\npublic final class R {\n%s}\n' % (package, body)


def unpack(libs, out):
    sources = []
    for lib in sorted(os.listdir(libs)) if os.path.isdir(libs) else []:
        with open(os.path.join(libs, lib), 'rb') as f:
            data = f.read()
        if lib.endswith('.jar'):
            extract(data, out)
            continue
        with zipfile.ZipFile(io.BytesIO(data)) as aar:
            for name in aar.namelist():
                if name == 'classes.jar' or re.match(r'libs/.*\.jar$', name):
                    extract(aar.read(name), out)
            package = re.search(rb'package="([^"]+)"', aar.read('AndroidManifest.xml')).group(1).decode()
            r_txt = aar.read('R.txt').decode() if 'R.txt' in aar.namelist() else ''
        if r_txt.strip():
            source = os.path.join('target/generated-r', package.replace('.', '/'), 'R.java')
            os.makedirs(os.path.dirname(source), exist_ok=True)
            with open(source, 'w') as f:
                f.write(r_class(package, r_txt))
            sources.append(source)
    if sources:
        subprocess.run(['javac', '-nowarn', '-d', out] + sources, check=True)


unpack('target/libs', 'target/classes')
unpack('target/test-libs', 'target/test-classes')
subprocess.run(['aapt', 'package', '-f', '-M', 'src/main/AndroidManifest.xml', '-S', 'src/main/res',
                '-I', '/usr/share/android-framework-res/framework-res.apk', '-F', 'target/app.ap_'], check=True)
