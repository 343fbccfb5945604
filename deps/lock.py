#!/usr/bin/env python3
"""Writes the flat dependency list of ../pom.xml from deps/pom.xml.

Gradle-written androidx POMs name AAR-only artifacts without a type, so plain Maven resolution
fails; Maven can still collect the graph. This collects it with dependency:tree, keeps the
highest requested version of each artifact (Gradle's rule), types each artifact from its own
POM and writes every one as a direct dependency without transitives between the LOCKED DEPS
markers of ../pom.xml. Run: python3 deps/lock.py
"""
import os, re, subprocess, sys

HERE = os.path.dirname(os.path.abspath(__file__))
DEPS_POM = os.path.join(HERE, "pom.xml")
MAIN_POM = os.path.join(HERE, "..", "pom.xml")
REPO = os.path.expanduser("~/.m2/repository")
TREE = os.path.join(HERE, "..", "target", "deps-tree.txt")
COORD = re.compile(r"([\w.\-]+):([\w.\-]+):(\w+)(?::[\w.\-]+)?:([\w.\-]+):(compile|runtime|test|provided)")
# Groups whose artifacts Gradle keeps at one version (module metadata constraints).
ALIGNED = ("androidx.lifecycle", "androidx.room", "androidx.activity", "androidx.navigation", "androidx.work",
           "androidx.camera", "androidx.datastore", "androidx.sqlite", "androidx.compose.ui",
           "androidx.compose.foundation", "androidx.compose.animation", "androidx.compose.runtime")
DROP = {"org.jetbrains.kotlin:kotlin-stdlib-jdk7", "org.jetbrains.kotlin:kotlin-stdlib-jdk8",
        "org.jetbrains.kotlin:kotlin-stdlib-common"}


def vkey(v):
    return [int(p) if p.isdigit() else -1 for p in re.split(r"[.\-]", v)]


def write_pins(pins):
    text = open(DEPS_POM).read()
    body = "".join(
        f"      <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{t}</type></dependency>\n"
        for (g, a), v in sorted(pins.items()) for t in ("jar", "aar"))
    text = re.sub(r"(<!-- PINS \(lock.py\) -->\n).*?(\s*<!-- /PINS -->)", lambda m: m.group(1) + body.rstrip("\n") + m.group(2), text, flags=re.S)
    open(DEPS_POM, "w").write(text)


def tree():
    os.makedirs(os.path.dirname(TREE), exist_ok=True)
    r = subprocess.run(["mvn", "-q", "-f", DEPS_POM, "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree",
                        "-Dverbose=true", "-DoutputFile=" + TREE], capture_output=True, text=True)
    return r.returncode, r.stdout + r.stderr


def packaging(g, a, v):
    pom = os.path.join(REPO, *g.split("."), a, v, f"{a}-{v}.pom")
    m = re.search(r"<packaging>(\w+)</packaging>", open(pom).read()) if os.path.exists(pom) else None
    return m.group(1) if m and m.group(1) in ("aar", "jar") else "jar"


def fixed():
    """Versions deps/pom.xml manages by hand, outside the generated pins: kept as they are."""
    text = re.sub(r"<!-- PINS \(lock.py\) -->.*?<!-- /PINS -->", "", open(DEPS_POM).read(), flags=re.S)
    managed = text.split("<dependencyManagement>")[1].split("</dependencyManagement>")[0]
    return set(re.findall(r"<groupId>([^<]+)</groupId><artifactId>([^<]+)</artifactId><version>[^$<]+</version>", managed))


def main():
    pins = {}
    keep = fixed()
    for _ in range(30):
        write_pins(pins)
        code, out = tree()
        if code:
            m = re.search(r"Could not resolve version conflict among \[(.*)", out)
            if not m:
                sys.exit(out)
            found = {}
            for g, a, v in re.findall(r"([\w.\-]+):([\w.\-]+):(?:jar|aar):\[?([\w.\-]+)", m.group(1)):
                if vkey(v) >= vkey(found.get((g, a), "0")):
                    found[(g, a)] = v
            target = [k for k in found if k not in pins]
            if not target:
                sys.exit(out)
            for k in target:
                pins[k] = found[k]
            continue
        lines = open(TREE).read().splitlines()
        seen = {}
        for line in lines[1:]:
            for g, a, _t, v, _s in COORD.findall(line):
                for v2 in re.findall(r"(?:omitted for conflict with|version managed from) ([\w.\-]+)", line):
                    if vkey(v2) > vkey(v):
                        v = v2
                if (g, a) not in seen or vkey(v) > vkey(seen[(g, a)]):
                    seen[(g, a)] = v
        for (g, a), v in list(seen.items()):
            if g in ALIGNED:
                top = max((v2 for (g2, _a2), v2 in seen.items() if g2 == g), key=vkey)
                seen[(g, a)] = top
        changed = {k: v for k, v in seen.items()
                   if k not in keep and pins.get(k) != v and vkey(v) > vkey(pins.get(k, "0"))}
        if not changed:
            break
        pins.update(changed)
    resolved = {}
    for line in open(TREE).read().splitlines()[1:]:
        if "omitted for" in line:
            continue
        for g, a, _t, v, s in COORD.findall(line):
            key = (g, a)
            scope = "test" if s == "test" else "compile"
            if key not in resolved or (resolved[key][1] == "test" and scope != "test"):
                resolved[key] = (pins.get(key, v), scope)
    names = {f"{g}:{a}" for g, a in resolved}
    out = []
    for (g, a), (v, s) in sorted(resolved.items()):
        if f"{g}:{a}" in DROP or f"{g}:{a}-android" in names or f"{g}:{a}-jvm" in names:
            continue
        t = packaging(g, a, v)
        extra = (f"<type>{t}</type>" if t == "aar" else "") + ("<scope>test</scope>" if s == "test" else "")
        out.append(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{extra}"
                   f"<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>")
    write_pins({})  # the pins only steer the collection; pom.xml holds the result
    text = open(MAIN_POM).read()
    text = re.sub(r"(<!-- LOCKED DEPS -->\n).*?(\s*<!-- /LOCKED DEPS -->)", lambda m: m.group(1) + "\n".join(out) + m.group(2), text, flags=re.S)
    open(MAIN_POM, "w").write(text)
    print(f"{len(out)} artifacts locked, {sum('<type>aar' in o for o in out)} aar")


if __name__ == "__main__":
    main()
