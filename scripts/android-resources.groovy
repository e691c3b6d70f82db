// Run by gmavenplus in generate-sources (test scope resolved, so every artifact is here).
// Stands in for the Android Gradle plugin: puts AAR classes on the class paths, compiles the app's
// and the libraries' resources with Debian's aapt into R classes and a resource APK, and writes the
// test_config.properties through which Robolectric finds them.
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def frameworkRes = project.properties['framework.res']
def aarRoot = new File(target, 'aars')
def resRoot = new File(target, 'aar-res')
def rDir = new File(target, 'generated-sources/r')
def apk = new File(target, 'resources.ap_')
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def appPackage = (manifest.text =~ /package="([^"]+)"/)[0][1]

def unzip = { File zip, File into ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { ZipEntry e ->
            def out = new File(into, e.name)
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            out.withOutputStream { os -> z.getInputStream(e).withCloseable { os << it } }
        }
    }
}

// Public attrs of the framework that aapt compiles against; library XML that names others is cut.
def frameworkAttrs = ['aapt', 'dump', 'resources', frameworkRes].execute().text.readLines()
    .findAll { it.contains('spec resource') && it.contains(' android:attr/') && it.contains('flags=0x40000000') }
    .collect { (it =~ /android:attr\/(\w+):/)[0][1] } as Set
def known = { String name -> frameworkAttrs.contains(name) }

def filterXml = { String text ->
    text = text.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
    text = text.replaceAll(/(?s)<item\s+name="android:(\w+)"[^>]*?(\/>|>.*?<\/item>)/) { all, n, rest -> known(n) ? all : '' }
    text = text.replaceAll(/(?s)<attr\s+name="android:(\w+)"[^>]*?(\/>|>.*?<\/attr>)/) { all, n, rest -> known(n) ? all : '' }
    text.replaceAll(/\s+android:(\w+)="[^"]*"/) { all, n -> known(n) ? all : '' }
}

def libPackages = []
def rTxts = [:]
def libRes = []
project.artifacts.findAll { it.type == 'aar' }.each { art ->
    def dir = new File(aarRoot, "${art.groupId}-${art.artifactId}")
    if (!dir.exists()) unzip(art.file, dir)
    def classes = new File(dir, 'classes.jar')
    def libs = new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: []
    if (libs) {
        def merged = new File(dir, 'merged.jar')
        if (!merged.exists()) {
            def seen = [] as Set
            merged.withOutputStream { os ->
                new ZipOutputStream(os).withCloseable { zos ->
                    ([classes] + libs).findAll { it.exists() }.each { jar ->
                        new ZipFile(jar).withCloseable { z ->
                            z.entries().findAll { !it.directory && seen.add(it.name) }.each { e ->
                                zos.putNextEntry(new ZipEntry(e.name))
                                z.getInputStream(e).withCloseable { zos << it }
                                zos.closeEntry()
                            }
                        }
                    }
                }
            }
        }
        classes = merged
    }
    art.file = classes
    def handler = new DefaultArtifactHandler('aar')
    handler.addedToClasspath = true
    handler.extension = 'aar'
    handler.language = 'java'
    art.artifactHandler = handler

    def rTxt = new File(dir, 'R.txt')
    def pkg = (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    if (rTxt.exists() && rTxt.text.trim()) {
        libPackages << pkg
        rTxts[pkg] = (rTxts[pkg] ?: []) + rTxt.readLines()
    }
    def res = new File(dir, 'res')
    if (res.isDirectory()) {
        def copy = new File(resRoot, dir.name)
        copy.deleteDir()
        res.eachDir { sub ->
            def v = (sub.name =~ /-v(\d+)$/)
            if (v.find() && (v.group(1) as int) > 29) return
            sub.eachFile { f ->
                def out = new File(copy, "${sub.name}/${f.name}")
                out.parentFile.mkdirs()
                if (f.name.endsWith('.xml')) out.text = filterXml(f.getText('UTF-8'))
                else out.bytes = f.bytes
            }
        }
        if (copy.isDirectory()) libRes << copy
    }
}

rDir.deleteDir()
rDir.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest.path, '-I', frameworkRes,
           '-S', new File(base, 'src/main/res').path]
libRes.each { cmd += ['-S', it.path] }
def assets = new File(base, 'src/main/assets')
if (assets.isDirectory()) cmd += ['-A', assets.path]
cmd += ['-J', rDir.path, '-F', apk.path]
def extra = (libPackages.unique() - appPackage)
if (extra) cmd += ['--extra-packages', extra.join(':')]
def proc = cmd.execute()
def err = new StringBuilder()
proc.consumeProcessOutput(System.out, err)
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$err")

// Fields that a library's R.txt names but this run didn't make (styleables of dropped attrs) read 0.
rTxts.each { pkg, lines ->
    def rFile = new File(rDir, pkg.replace('.', '/') + '/R.java')
    if (!rFile.exists()) return
    def text = rFile.text
    def have = [:].withDefault { [] as Set }
    def current = null
    text.eachLine { line ->
        def c = (line =~ /public static final class (\w+)/)
        if (c.find()) current = c.group(1)
        def f = (line =~ /public static (?:final )?int(?:\[\])? (\w+)\s*=/)
        if (f.find() && current) have[current] << f.group(1)
    }
    def missing = [:].withDefault { [] as LinkedHashSet }
    lines.each { l ->
        def m = (l =~ /^int(\[\])? (\w+) (\w+) /)
        if (!m.find()) return
        def (array, type, name) = [m.group(1), m.group(2), m.group(3)]
        if (!have[type].contains(name)) missing[type] << (array ? "public static final int[] $name = {};" : "public static final int $name = 0;")
    }
    missing.each { type, fields ->
        def body = fields.join('\n        ')
        def open = "public static final class $type {"
        if (text.contains(open)) text = text.replace(open, "$open\n        $body")
        else text = text.substring(0, text.lastIndexOf('}')) + "    $open\n        $body\n    }\n}\n"
    }
    rFile.text = text
}

project.addCompileSourceRoot(rDir.path)
def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${manifest.absolutePath}\n" +
    "android_resource_apk=${apk.absolutePath}\n" +
    "android_custom_package=${appPackage}\n"
