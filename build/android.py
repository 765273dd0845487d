#!/usr/bin/env python3
"""The Android part of the Maven build (run by exec-maven-plugin at generate-sources).

1. Puts the classes of each AAR (classes.jar and libs/*.jar) into target/classes, or target/test-classes
   for the AARs only the tests use, since Maven puts no AAR on a class path.
2. Lays out the compiled source tree, target/app-sources: src/main/java less build/excluded.txt.
3. Links the app's and the libraries' resources with Debian's aapt: R.java for the app and each library
   package, and target/resources.ap_.
4. Generates a view-binding class for each layout in src/main/res/layout*/.
5. Writes Robolectric's test config (manifest, resource apk, package).

Usage: android.py <project dir>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile
import xml.etree.ElementTree as ET

APP_PACKAGE = 'com.drareren.startechup.jfe2021'
FRAMEWORK_RES = '/usr/share/android-framework-res/framework-res.apk'
ANDROID_NS = '{http://schemas.android.com/apk/res/android}'


def read_list(path):
    if not os.path.exists(path):
        return []
    with open(path) as handle:
        text = handle.read().strip()
    return [entry for entry in text.split(os.pathsep) if entry]


def unzip_classes(jar, dest, written):
    """Extracts the class files of a jar (and the .kotlin_module files kotlinc needs) into dest."""
    with zipfile.ZipFile(jar) as archive:
        for name in archive.namelist():
            if name.endswith('/'):
                continue
            if name.startswith('META-INF/') and not name.endswith('.kotlin_module'):
                continue
            target = os.path.join(dest, name)
            os.makedirs(os.path.dirname(target), exist_ok=True)
            with archive.open(name) as source, open(target, 'wb') as out:
                shutil.copyfileobj(source, out)
            written.append(target)


def extract_aar(aar, classes_dir, res_root, written):
    """Extracts an AAR's jars into classes_dir and its res/ under res_root; returns (package, res dir)."""
    name = os.path.basename(aar)[:-len('.aar')]
    scratch = os.path.join(res_root, name)
    package, res_dir = None, None
    with zipfile.ZipFile(aar) as archive:
        names = archive.namelist()
        for entry in names:
            if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                jar = os.path.join(scratch, entry)
                os.makedirs(os.path.dirname(jar), exist_ok=True)
                with archive.open(entry) as source, open(jar, 'wb') as out:
                    shutil.copyfileobj(source, out)
                unzip_classes(jar, classes_dir, written)
        if 'AndroidManifest.xml' in names:
            manifest = ET.fromstring(archive.read('AndroidManifest.xml'))
            package = manifest.get('package')
        res_entries = [entry for entry in names if entry.startswith('res/') and not entry.endswith('/')]
        if res_entries:
            res_dir = os.path.join(scratch, 'res')
            for entry in res_entries:
                target = os.path.join(scratch, entry)
                os.makedirs(os.path.dirname(target), exist_ok=True)
                data = archive.read(entry)
                if entry.endswith('.xml'):
                    data = fix_library_xml(data.decode('utf-8')).encode('utf-8')
                with open(target, 'wb') as out:
                    out.write(data)
    return package, res_dir


def fix_library_xml(text):
    """Rewrites what Debian's aapt (v1) rejects in library resources."""
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr\b[^>]*\bname="android:[^"]*"[^>]*>',
                  lambda match: re.sub(r'\s+format="[^"]*"', '', match.group(0)), text)
    return text


def declared_ids(res_dirs):
    ids = set()
    for res_dir in res_dirs:
        for folder in os.listdir(res_dir):
            if not folder.startswith('layout'):
                continue
            for file in os.listdir(os.path.join(res_dir, folder)):
                with open(os.path.join(res_dir, folder, file), encoding='utf-8') as handle:
                    ids.update(re.findall(r'@\+id/([A-Za-z0-9_]+)', handle.read()))
    return ids


def lay_out_sources(project, target):
    """Mirrors src/main/java into target/app-sources with links, less the files in build/excluded.txt."""
    source = os.path.join(project, 'src/main/java')
    dest = os.path.join(target, 'app-sources')
    shutil.rmtree(dest, ignore_errors=True)
    excluded = set()
    listing = os.path.join(project, 'build/excluded.txt')
    if os.path.exists(listing):
        with open(listing) as handle:
            for line in handle:
                line = line.strip()
                if line and not line.startswith('#'):
                    excluded.add(line)
    for root, _, files in os.walk(source):
        for file in files:
            path = os.path.join(root, file)
            relative = os.path.relpath(path, source)
            if any(relative == entry or relative.startswith(entry.rstrip('/') + '/') for entry in excluded):
                continue
            link = os.path.join(dest, relative)
            os.makedirs(os.path.dirname(link), exist_ok=True)
            os.symlink(path, link)


def camel(name, upper):
    parts = [part for part in re.split(r'_', name) if part]
    text = ''.join(part[:1].upper() + part[1:] for part in parts)
    return text if upper else text[:1].lower() + text[1:]


VIEW_PACKAGES = {'View': 'android.view', 'ViewStub': 'android.view', 'SurfaceView': 'android.view',
                 'TextureView': 'android.view', 'WebView': 'android.webkit'}


def view_class(tag):
    if '.' in tag:
        return tag
    if tag in ('include', 'merge', 'fragment'):
        return 'android.view.View'
    return VIEW_PACKAGES.get(tag, 'android.widget') + '.' + tag


def generate_bindings(project, gen):
    res = os.path.join(project, 'src/main/res')
    layouts = {}
    if os.path.isdir(res):
        for folder in sorted(os.listdir(res)):
            if folder == 'layout' or folder.startswith('layout-'):
                for file in sorted(os.listdir(os.path.join(res, folder))):
                    if file.endswith('.xml'):
                        layouts.setdefault(file[:-4], os.path.join(res, folder, file))
    out_dir = os.path.join(gen, APP_PACKAGE.replace('.', '/'), 'databinding')
    os.makedirs(out_dir, exist_ok=True)
    for layout, path in layouts.items():
        root = ET.parse(path).getroot()
        fields = []
        for element in root.iter():
            view_id = element.get(ANDROID_NS + 'id')
            if not view_id or not view_id.startswith('@+id/') and not view_id.startswith('@id/'):
                continue
            name = view_id.split('/', 1)[1]
            if element.tag == 'include':
                included = element.get('layout', '').split('/')[-1]
                fields.append((camel(included, True) + 'Binding', camel(name, False), name, True))
            else:
                fields.append((view_class(element.tag), camel(name, False), name, False))
        seen, unique = set(), []
        for field in fields:
            if field[1] not in seen:
                seen.add(field[1])
                unique.append(field)
        write_binding(out_dir, camel(layout, True) + 'Binding', layout, root, unique)


def write_binding(out_dir, cls, layout, root, fields):
    merge = root.tag == 'merge'
    root_type = 'android.view.View' if merge else view_class(root.tag)
    if root.tag == 'include':
        root_type = 'android.view.View'
    lines = ['// Generated by build/android.py from res/layout/%s.xml: do not edit.' % layout,
             'package %s.databinding;' % APP_PACKAGE, '',
             'public final class %s implements androidx.viewbinding.ViewBinding {' % cls,
             '    private final %s rootView;' % root_type]
    for type_name, field, _, _ in fields:
        lines.append('    public final %s %s;' % (type_name, field))
    lines += ['', '    private %s(%s rootView) {' % (cls, root_type), '        this.rootView = rootView;']
    for type_name, field, view_id, include in fields:
        lookup = 'rootView.findViewById(%s.R.id.%s)' % (APP_PACKAGE, view_id)
        if include:
            lines.append('        android.view.View %sView = %s;' % (field, lookup))
            lines.append('        this.%s = %sView == null ? null : %s.bind(%sView);' % (field, field, type_name, field))
        else:
            lines.append('        this.%s = (%s) %s;' % (field, type_name, lookup))
    lines += ['    }', '',
              '    @Override', '    public %s getRoot() {' % root_type, '        return rootView;', '    }', '']
    if merge:
        lines += ['    public static %s inflate(android.view.LayoutInflater inflater, android.view.ViewGroup parent) {' % cls,
                  '        inflater.inflate(%s.R.layout.%s, parent);' % (APP_PACKAGE, layout),
                  '        return bind(parent);', '    }', '']
    else:
        lines += ['    public static %s inflate(android.view.LayoutInflater inflater) {' % cls,
                  '        return inflate(inflater, null, false);', '    }', '',
                  '    public static %s inflate(android.view.LayoutInflater inflater, android.view.ViewGroup parent, boolean attachToParent) {' % cls,
                  '        android.view.View root = inflater.inflate(%s.R.layout.%s, parent, false);' % (APP_PACKAGE, layout),
                  '        if (attachToParent) {', '            parent.addView(root);', '        }',
                  '        return bind(root);', '    }', '']
    lines += ['    public static %s bind(android.view.View rootView) {' % cls,
              '        return new %s((%s) rootView);' % (cls, root_type), '    }', '}', '']
    with open(os.path.join(out_dir, cls + '.java'), 'w') as out:
        out.write('\n'.join(lines))


def main():
    project = os.path.abspath(sys.argv[1])
    target = os.path.join(project, 'target')
    classes = os.path.join(target, 'classes')
    test_classes = os.path.join(target, 'test-classes')
    res_root = os.path.join(target, 'aar')
    gen = os.path.join(target, 'generated-sources/android')
    record = os.path.join(target, 'aar-extracted.txt')

    # what was extracted last time goes first
    if os.path.exists(record):
        with open(record) as handle:
            for line in handle:
                if os.path.exists(line.strip()):
                    os.remove(line.strip())
    shutil.rmtree(res_root, ignore_errors=True)
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)

    main_aars = read_list(os.path.join(target, 'aars-main.txt'))
    test_aars = [aar for aar in read_list(os.path.join(target, 'aars-test.txt')) if aar not in main_aars]
    written, packages, res_dirs = [], [], []
    for aar in main_aars:
        package, res_dir = extract_aar(aar, classes, res_root, written)
        if res_dir:
            res_dirs.append(res_dir)
            if package and package not in packages and package != APP_PACKAGE:
                packages.append(package)
    for aar in test_aars:
        extract_aar(aar, test_classes, res_root, written)
    with open(record, 'w') as out:
        out.write('\n'.join(written))

    lay_out_sources(project, target)

    # material's layouts use @id/x above the @+id/x that makes it: declare every id up front
    if res_dirs:
        values = os.path.join(res_dirs[0], 'values')
        os.makedirs(values, exist_ok=True)
        with open(os.path.join(values, 'zz_declared_ids.xml'), 'w') as out:
            out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
            for view_id in sorted(declared_ids(res_dirs)):
                out.write('    <item type="id" name="%s"/>\n' % view_id)
            out.write('</resources>\n')

    manifest = os.path.join(project, 'src/main/AndroidManifest.xml')
    apk = os.path.join(target, 'resources.ap_')
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-I', FRAMEWORK_RES,
               '-J', gen, '-F', apk]
    app_res = os.path.join(project, 'src/main/res')
    if os.path.isdir(app_res):
        command += ['-S', app_res]
    for res_dir in res_dirs:
        command += ['-S', res_dir]
    assets = os.path.join(project, 'src/main/assets')
    if os.path.isdir(assets):
        command += ['-A', assets]
    if packages:
        command += ['--extra-packages', ':'.join(packages)]
    subprocess.run(command, check=True)

    generate_bindings(project, gen)

    config_dir = os.path.join(test_classes, 'com/android/tools')
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, 'test_config.properties'), 'w') as out:
        out.write('android_merged_manifest=%s\n' % manifest)
        out.write('android_resource_apk=%s\n' % apk)
        out.write('android_custom_package=%s\n' % APP_PACKAGE)


if __name__ == '__main__':
    main()
