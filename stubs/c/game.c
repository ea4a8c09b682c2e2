/*
 * Stand-in for the game library libmain.so (libmain_pal.so and libmain_ensv.so
 * link it): the recompiled game with its installer, upscaler and bug report is
 * a whole engine and is not rebuilt here. This plain stand-in lets the app's
 * own Java run through the calls it makes on a phone:
 * - the install finds default.xbe on an Xbox disc image (XDVDFS), in a folder
 *   or in the chosen folder tree, checks its XBE certificate and copies it into
 *   the app's folder, the only file it installs;
 * - the game's main takes the driver the app names, writes the start's driver
 *   info and ends the driver's trial, as the game does once its first frames
 *   are drawn;
 * - the upscaler makes no pictures: it checks its inputs and records that they
 *   are made;
 * - the bug report is a .zip of the note and the app folder's text files.
 *
 * Which build a disc is (the stand-in's own rule): the XBE certificate's title
 * name has to begin with "Burnout 3" (else wrong-game). A game region with
 * North America (bit 0x1) makes ntsc-u-retail; else one with Europe (bit 0x4)
 * makes a PAL disc, by the certificate's version: even pal-retail, odd
 * pal-ensv-retail; any other region is wrong-version.
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define GAME_DIR "Burnout 3 Takedown"
#define SECTOR 2048
#define XBE_MAX (64 << 20)
#define PICTURES 8

/* In the order of BuildInfo.BUILDS. */
static const char *const BUILDS[] = {"ntsc-u-retail", "pal-retail", "pal-ensv-retail"};
static const char *const IDS[] = {"81dc20fd647fb0b1", "35c648d662c21785", "17984bbcb02967c9"};
static const char *const DISCS[] = {
    "North America (NTSC-U) retail",
    "Europe (PAL) retail, French, German and Italian",
    "Europe (PAL) retail, English, Spanish, Dutch and Swedish"};

static volatile int cancel_install, cancel_upscale;
/* The app's folder, as the setup last named it. */
static char app_dir[4096];

static uint32_t u32(const unsigned char *p) {
    return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24;
}

static int exists(const char *dir, const char *name) {
    char path[4096];
    snprintf(path, sizeof path, "%s/%s", dir, name);
    return access(path, F_OK) == 0;
}

/* A whole small file, NUL-terminated; NULL when it can't be read. */
static char *slurp(const char *path, size_t *length) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    size_t n = 0, cap = 4096;
    char *data = malloc(cap + 1);
    for (size_t r; (r = fread(data + n, 1, cap - n, f)) > 0; ) {
        n += r;
        if (n == cap) data = realloc(data, (cap *= 2) + 1);
    }
    fclose(f);
    data[n] = 0;
    if (length) *length = n;
    return data;
}

static int spill(const char *path, const char *text) {
    FILE *f = fopen(path, "wb");
    if (!f) return -1;
    int ok = fputs(text, f) >= 0;
    return fclose(f) == 0 && ok ? 0 : -1;
}

static jstring lines(JNIEnv *env, const char *code, const char *message, const char *detail,
                     const char *build) {
    char text[8192];
    snprintf(text, sizeof text, "%s\n%s\n%s%s%s", code, message, detail,
             build ? "\n" : "", build ? build : "");
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jstring JNICALL Java_io_github_veldatra_takedawn_SetupActivity_nativeAbout(
        JNIEnv *env, jclass cls) {
    char text[2048];
    int n = snprintf(text, sizeof text, "Burnout 3: Takedown\n");
    for (int i = 0; i < 3; i++)
        n += snprintf(text + n, sizeof text - n, "\n%s\t-\t%s\t1\t%d\t%d", BUILDS[i], DISCS[i],
                      XBE_MAX, XBE_MAX);
    return (*env)->NewStringUTF(env, text);
}

static int state(const char *root) {
    char path[4096];
    snprintf(path, sizeof path, "%s/.complete", root);
    char *mark = slurp(path, NULL);
    int xbe = exists(root, GAME_DIR "/default.xbe");
    if (!mark) return xbe ? 3 : 0;
    int known = 0;
    for (int i = 0; i < 3; i++) known |= strstr(mark, IDS[i]) != NULL;
    free(mark);
    return !known ? 2 : xbe ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_io_github_veldatra_takedawn_SetupActivity_nativeState(
        JNIEnv *env, jclass cls, jstring root) {
    const char *r = (*env)->GetStringUTFChars(env, root, NULL);
    snprintf(app_dir, sizeof app_dir, "%s", r);
    int s = state(r);
    (*env)->ReleaseStringUTFChars(env, root, r);
    return s;
}

/* Where default.xbe is: a descriptor and the file's place in it. */
struct source {
    int fd;
    off_t offset;
    off_t size;
    int owned;
};

static int has_media(int fd, off_t at) {
    char magic[20];
    return pread(fd, magic, 20, at + 0x10000) == 20 && memcmp(magic, "MICROSOFT*XBOX*MEDIA", 20) == 0;
}

/*
 * Finds default.xbe in the root folder of an XDVDFS image: the volume descriptor
 * at 0x10000 of the partition (0 for an .xiso, 0x18300000 after a full disc's
 * video partition) names the root directory, a tree of entries (left and right
 * offsets in dwords, sector, size, attributes, name length, name).
 */
static const char *find_in_image(int fd, struct source *s) {
    static const off_t xbox[] = {0, 0x18300000}, xbox360[] = {0xFD90000, 0x2080000};
    off_t base = -1;
    for (int i = 0; i < 2; i++) {
        if (has_media(fd, xbox360[i])) return "xbox360-disc";
        if (base < 0 && has_media(fd, xbox[i])) base = xbox[i];
    }
    if (base < 0) return "not-xbox-image";
    struct stat st;
    if (fstat(fd, &st) != 0) return "source-unreadable";
    unsigned char volume[8];
    if (pread(fd, volume, 8, base + 0x10014) != 8) return "truncated-image";
    uint32_t size = u32(volume + 4);
    off_t at = base + (off_t) u32(volume) * SECTOR;
    if (size > (1 << 20) || at + size > st.st_size) return "truncated-image";
    unsigned char *dir = malloc(size + 1);
    if (pread(fd, dir, size, at) != (ssize_t) size) {
        free(dir);
        return "source-unreadable";
    }
    /* Every entry is visited once at most, from the root at 0. */
    uint32_t todo[256], n = 0, visits = 0;
    todo[n++] = 0;
    const char *found = "no-xbe";
    while (n > 0 && visits++ < size / 4 + 1) {
        uint32_t o = todo[--n];
        if (o + 14 > size || u32(dir + o) == 0xFFFFFFFF) continue;
        uint32_t length = dir[o + 13];
        if (o + 14 + length > size) continue;
        if (length == 11 && strncasecmp((char *) dir + o + 14, "default.xbe", 11) == 0) {
            s->offset = base + (off_t) u32(dir + o + 4) * SECTOR;
            s->size = u32(dir + o + 8);
            found = s->offset + s->size > st.st_size ? "truncated-image" : NULL;
            break;
        }
        uint16_t left = dir[o] | dir[o + 1] << 8, right = dir[o + 2] | dir[o + 3] << 8;
        if (left && n < 256) todo[n++] = left * 4u;
        if (right && n < 256) todo[n++] = right * 4u;
    }
    free(dir);
    s->fd = fd;
    return found;
}

/* The build of a disc by its XBE certificate, after the rule at the top. */
static const char *which_build(const struct source *s, int *build, char *title) {
    unsigned char header[0x120], cert[0xB0];
    if (s->size < (off_t) sizeof header
            || pread(s->fd, header, sizeof header, s->offset) != sizeof header
            || memcmp(header, "XBEH", 4) != 0)
        return "damaged-source";
    uint32_t at = u32(header + 0x118) - u32(header + 0x104);
    if ((off_t) at + sizeof cert > s->size
            || pread(s->fd, cert, sizeof cert, s->offset + at) != sizeof cert)
        return "damaged-source";
    /* The title name: 40 UTF-16LE characters. */
    int i = 0;
    for (; i < 40 && (cert[0x0C + 2 * i] || cert[0x0D + 2 * i]); i++)
        title[i] = cert[0x0D + 2 * i] ? '?' : cert[0x0C + 2 * i];
    title[i] = 0;
    if (strncmp(title, "Burnout 3", 9) != 0) return "wrong-game";
    uint32_t region = u32(cert + 0xA0);
    if (region & 1) *build = 0;
    else if (region & 4) *build = u32(cert + 0xAC) & 1 ? 2 : 1;
    else return "wrong-version";
    return NULL;
}

static void progress(JNIEnv *env, jobject activity, double fraction, const char *file) {
    jmethodID on = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, activity), "onProgress",
                                       "(DLjava/lang/String;)V");
    jstring name = (*env)->NewStringUTF(env, file);
    (*env)->CallVoidMethod(env, activity, on, fraction, name);
    (*env)->DeleteLocalRef(env, name);
}

/* Copies the source to path through a .part file; 0, or the error code. */
static const char *copy(JNIEnv *env, jobject activity, const struct source *s, const char *path) {
    char part[4200];
    snprintf(part, sizeof part, "%s.part", path);
    int out = open(part, O_WRONLY | O_CREAT | O_TRUNC, 0644);
    if (out < 0) return "write-failed";
    static char buffer[1 << 16];
    off_t done = 0;
    while (done < s->size) {
        size_t want = s->size - done < (off_t) sizeof buffer ? s->size - done : sizeof buffer;
        ssize_t got = pread(s->fd, buffer, want, s->offset + done);
        if (got <= 0) {
            close(out);
            return got < 0 ? "source-unreadable" : "truncated-image";
        }
        if (write(out, buffer, got) != got) {
            int full = errno == ENOSPC;
            close(out);
            return full ? "disk-full" : "write-failed";
        }
        done += got;
        progress(env, activity, (double) done / s->size, "default.xbe");
    }
    if (close(out) != 0 || rename(part, path) != 0) return "write-failed";
    return NULL;
}

static const char *MESSAGES[][2] = {
    {"not-xbox-image", "This is not an Xbox disc image."},
    {"xbox360-disc", "This is an Xbox 360 disc."},
    {"truncated-image", "The image ends before its files do."},
    {"no-xbe", "There is no default.xbe."},
    {"damaged-source", "default.xbe is damaged."},
    {"wrong-game", "This is another game."},
    {"wrong-version", "This disc's version is not one the app takes."},
    {"source-unreadable", "The source could not be read."},
    {"write-failed", "The app's folder could not be written."},
    {"disk-full", "The device is full."},
    {"cancelled", "Stopped."},
};

static jstring failed(JNIEnv *env, const char *code, const char *detail) {
    const char *message = code;
    for (size_t i = 0; i < sizeof MESSAGES / sizeof *MESSAGES; i++)
        if (strcmp(MESSAGES[i][0], code) == 0) message = MESSAGES[i][1];
    return lines(env, code, message, detail, NULL);
}

/* The install from a source found: checks the disc, copies default.xbe and marks the build. */
static jstring install(JNIEnv *env, jobject activity, struct source *s, const char *code,
                       const char *root, const char *name) {
    char title[41] = "", detail[4400], path[4200];
    int build = -1;
    snprintf(app_dir, sizeof app_dir, "%s", root);
    if (!code) code = which_build(s, &build, title);
    if (code) {
        snprintf(detail, sizeof detail, "%s%s%s", name, *title ? ": " : "", title);
        if (s->owned) close(s->fd);
        cancel_install = 0;
        return failed(env, code, detail);
    }
    snprintf(path, sizeof path, "%s/install.journal", root);
    spill(path, BUILDS[build]);
    snprintf(path, sizeof path, "%s/" GAME_DIR, root);
    mkdir(path, 0755);
    snprintf(path, sizeof path, "%s/" GAME_DIR "/default.xbe", root);
    /* A folder checked in place is not copied onto itself. */
    struct stat here, there;
    if (s->owned && fstat(s->fd, &here) == 0 && stat(path, &there) == 0
            && here.st_dev == there.st_dev && here.st_ino == there.st_ino) {
        progress(env, activity, 1.0, "default.xbe");
    } else {
        code = copy(env, activity, s, path);
    }
    if (s->owned) close(s->fd);
    if (!code && cancel_install) code = "cancelled";
    cancel_install = 0;
    snprintf(detail, sizeof detail, "%s: %s", name, title);
    if (code) return failed(env, code, detail);
    snprintf(path, sizeof path, "%s/.complete", root);
    if (spill(path, IDS[build]) != 0) return failed(env, "write-failed", path);
    snprintf(path, sizeof path, "%s/install.journal", root);
    unlink(path);
    snprintf(detail, sizeof detail, "%s, 1 file, %lld bytes", title, (long long) s->size);
    return lines(env, "ok", "The game's data is installed and checked.", detail, BUILDS[build]);
}

JNIEXPORT jstring JNICALL Java_io_github_veldatra_takedawn_SetupActivity_nativeInstall(
        JNIEnv *env, jobject activity, jint fd, jstring imageName, jstring root) {
    const char *r = (*env)->GetStringUTFChars(env, root, NULL);
    const char *name = imageName ? (*env)->GetStringUTFChars(env, imageName, NULL) : NULL;
    struct source s = {fd, 0, 0, 0};
    const char *code = NULL;
    if (fd >= 0) {
        code = find_in_image(fd, &s);
    } else {
        /* A folder: its default.xbe is read where it is. */
        char path[4200];
        snprintf(path, sizeof path, "%s/default.xbe", name ? name : "");
        struct stat st;
        s.fd = open(path, O_RDONLY);
        s.owned = s.fd >= 0;
        if (s.fd < 0) code = errno == ENOENT ? "no-xbe" : "source-unreadable";
        else if (fstat(s.fd, &st) == 0) s.size = st.st_size;
    }
    jstring result = install(env, activity, &s, code, r, name ? name : "the disc image");
    (*env)->ReleaseStringUTFChars(env, root, r);
    if (name) (*env)->ReleaseStringUTFChars(env, imageName, name);
    return result;
}

JNIEXPORT jstring JNICALL Java_io_github_veldatra_takedawn_SetupActivity_nativeInstallTree(
        JNIEnv *env, jobject activity, jstring root) {
    const char *r = (*env)->GetStringUTFChars(env, root, NULL);
    jmethodID open_source = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, activity),
                                                "openSource", "(Ljava/lang/String;)I");
    jstring file = (*env)->NewStringUTF(env, "default.xbe");
    int fd = (*env)->CallIntMethod(env, activity, open_source, file);
    struct source s = {fd, 0, 0, fd >= 0};
    struct stat st;
    if (fd >= 0 && fstat(fd, &st) == 0) s.size = st.st_size;
    jstring result = install(env, activity, &s,
                             fd == -1 ? "no-xbe" : fd < 0 ? "source-unreadable" : NULL,
                             r, "the chosen folder");
    (*env)->ReleaseStringUTFChars(env, root, r);
    return result;
}

JNIEXPORT void JNICALL Java_io_github_veldatra_takedawn_SetupActivity_nativeCancel(
        JNIEnv *env, jclass cls) {
    cancel_install = 1;
}

static void upscale_file(char *path, size_t size) {
    snprintf(path, size, "%s/upscale.txt", app_dir);
}

JNIEXPORT jstring JNICALL Java_io_github_veldatra_takedawn_SetupActivity_nativeUpscale(
        JNIEnv *env, jobject activity, jstring xbePath) {
    const char *xbe = (*env)->GetStringUTFChars(env, xbePath, NULL);
    int have = access(xbe, R_OK) == 0;
    (*env)->ReleaseStringUTFChars(env, xbePath, xbe);
    const char *engine = getenv("TAKEDAWN_UPSCALE_ENGINE");
    jstring result;
    if (!have) {
        result = lines(env, "no-xbe", "the game's default.xbe is not there", "", NULL);
    } else if (!engine || !exists(engine, "models/realesr-general-dn030-x4v3.param")
               || !exists(engine, "models/realesr-general-dn030-x4v3.bin")) {
        result = lines(env, "no-model", "the upscaler's model is not there", "", NULL);
    } else {
        int i = 0;
        for (; i < PICTURES && !cancel_upscale; i++) {
            usleep(50000);
            char picture[32];
            snprintf(picture, sizeof picture, "picture %d of %d", i + 1, PICTURES);
            progress(env, activity, (double) (i + 1) / PICTURES, picture);
        }
        char path[4200];
        upscale_file(path, sizeof path);
        if (i < PICTURES) result = lines(env, "cancelled", "stopped after the picture in hand", "", NULL);
        else if (spill(path, "done") != 0) result = lines(env, "write-failed", path, "", NULL);
        else result = lines(env, "ok", "the menu pictures are upscaled", "", NULL);
    }
    cancel_upscale = 0;
    return result;
}

JNIEXPORT jstring JNICALL Java_io_github_veldatra_takedawn_SetupActivity_nativeUpscaleState(
        JNIEnv *env, jclass cls) {
    char path[4200];
    upscale_file(path, sizeof path);
    char *done = slurp(path, NULL);
    jstring state = (*env)->NewStringUTF(env, done ? done : "none");
    free(done);
    return state;
}

JNIEXPORT void JNICALL Java_io_github_veldatra_takedawn_SetupActivity_nativeUpscaleDismiss(
        JNIEnv *env, jclass cls) {
    char path[4200];
    upscale_file(path, sizeof path);
    spill(path, "dismissed");
}

JNIEXPORT void JNICALL Java_io_github_veldatra_takedawn_SetupActivity_nativeUpscaleCancel(
        JNIEnv *env, jclass cls) {
    cancel_upscale = 1;
}

/* The game's main: the driver the app names, its info, and the end of its trial. */
int SDL_main(int argc, char **argv) {
    const char *dir = getenv("RECOMP_ANDROID_DRIVER_DIR"), *name = getenv("RECOMP_ANDROID_DRIVER_NAME");
    const char *fallback_dir = getenv("RECOMP_ANDROID_DRIVER_FALLBACK_DIR");
    const char *fallback_name = getenv("RECOMP_ANDROID_DRIVER_FALLBACK_NAME");
    const char *driver = "libvulkan.so";
    if (dir && name) {
        driver = name;
        if (!exists(dir, name) && fallback_dir && fallback_name && exists(fallback_dir, fallback_name))
            driver = fallback_name;
    }
    fprintf(stderr, "game: running on %s\n", driver);
    const char *info = getenv("RECOMP_ANDROID_DRIVER_INFO");
    if (info) {
        char text[4400];
        snprintf(text, sizeof text, "device=the stand-in game\nvulkan=none\nmesa=\ndriver=%s\n",
                 driver);
        spill(info, text);
    }
    /* The first frames are drawn. */
    const char *trial = getenv("RECOMP_ANDROID_DRIVER_TRIAL");
    if (trial) unlink(trial);
    return 0;
}

/* Appends a stored entry to an open .zip, and its central record to central. */
static int zip_entry(FILE *zip, char *central, size_t *at, int *count, const char *name,
                     const char *data, size_t length) {
    uint32_t crc = 0xFFFFFFFF;
    for (size_t i = 0; i < length; i++) {
        crc ^= (unsigned char) data[i];
        for (int k = 0; k < 8; k++) crc = crc >> 1 ^ (0xEDB88320 & -(crc & 1));
    }
    crc = ~crc;
    long offset = ftell(zip);
    uint16_t n = strlen(name);
    unsigned char h[46] = {0};
    /* The local header: signature, version 2.0, no flags, stored, then crc and sizes. */
    uint32_t fields[] = {crc, length, length};
    memcpy(h, "PK\3\4\24\0", 6);
    memcpy(h + 14, fields, 12);
    memcpy(h + 26, &n, 2);
    if (fwrite(h, 1, 30, zip) != 30 || fwrite(name, 1, n, zip) != n
            || fwrite(data, 1, length, zip) != length)
        return -1;
    /* The central record: the same fields, and where the local header is. */
    if (*count >= 64) return -1;
    memset(h, 0, sizeof h);
    memcpy(h, "PK\1\2\24\0\24\0", 8);
    memcpy(h + 16, fields, 12);
    memcpy(h + 28, &n, 2);
    uint32_t local = offset;
    memcpy(h + 42, &local, 4);
    memcpy(central + *at, h, 46);
    memcpy(central + *at + 46, name, n);
    *at += 46 + n;
    ++*count;
    return 0;
}

JNIEXPORT jstring JNICALL Java_io_github_veldatra_takedawn_ReportActivity_nativeBugReport(
        JNIEnv *env, jclass cls, jstring note) {
    const char *dir = getenv("RECOMP_ANDROID_DIR");
    if (!dir) return (*env)->NewStringUTF(env, "!RECOMP_ANDROID_DIR is not set");
    char path[4200], stamp[32], error[4400];
    time_t now = time(NULL);
    strftime(stamp, sizeof stamp, "%Y%m%d-%H%M%S", localtime(&now));
    snprintf(path, sizeof path, "%s/bug-report-%s.zip", dir, stamp);
    FILE *zip = fopen(path, "wb");
    if (!zip) {
        snprintf(error, sizeof error, "!%s: %s", path, strerror(errno));
        return (*env)->NewStringUTF(env, error);
    }
    static char central[64 * (46 + 256)];
    size_t at = 0;
    int count = 0;
    const char *text = (*env)->GetStringUTFChars(env, note, NULL);
    int bad = zip_entry(zip, central, &at, &count, "note.txt", text, strlen(text));
    (*env)->ReleaseStringUTFChars(env, note, text);
    /* The app folder's text files: env.txt, the last start's driver info and the like. */
    DIR *folder = opendir(dir);
    for (struct dirent *e; !bad && folder && (e = readdir(folder)); ) {
        size_t n = strlen(e->d_name);
        if (n < 5 || n > 255 || strcmp(e->d_name + n - 4, ".txt") != 0) continue;
        char file[4400];
        snprintf(file, sizeof file, "%s/%s", dir, e->d_name);
        size_t length;
        char *data = slurp(file, &length);
        if (data) bad = zip_entry(zip, central, &at, &count, e->d_name, data, length);
        free(data);
    }
    if (folder) closedir(folder);
    unsigned char end[22] = "PK\5\6";
    uint16_t entries = count;
    uint32_t size = at, offset = ftell(zip);
    memcpy(end + 8, &entries, 2);
    memcpy(end + 10, &entries, 2);
    memcpy(end + 12, &size, 4);
    memcpy(end + 16, &offset, 4);
    if (!bad) bad = fwrite(central, 1, at, zip) != at || fwrite(end, 1, 22, zip) != 22;
    if (fclose(zip) != 0 || bad) {
        unlink(path);
        snprintf(error, sizeof error, "!%s could not be written", path);
        return (*env)->NewStringUTF(env, error);
    }
    return (*env)->NewStringUTF(env, path);
}
