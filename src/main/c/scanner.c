/*
 * Native scanner behind com.obvilor.myfiles.utils.UtilsScanner: walks a folder tree and reports
 * each matching regular file to the ScannerClient it is given.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>

typedef struct {
    JNIEnv *env;
    jobject client;
    jmethodID handle;
    const char *keyword;
    jboolean matchExt;
    int count;
} ScanContext;

/* Text after the last dot, or "" when there is none or the only dot leads the name. */
static const char *extension_of(const char *name)
{
    const char *dot = strrchr(name, '.');
    return (dot != NULL && dot != name) ? dot + 1 : "";
}

/* True when ext equals one of the comma-separated terms of keyword, ignoring case. */
static int extension_matches(const char *keyword, const char *ext)
{
    size_t len = strlen(ext);
    const char *term = keyword;
    for (;;) {
        const char *end = strchr(term, ',');
        size_t termLen = end ? (size_t) (end - term) : strlen(term);
        if (termLen == len && strncasecmp(term, ext, len) == 0) {
            return 1;
        }
        if (end == NULL) {
            return 0;
        }
        term = end + 1;
    }
}

static void report(ScanContext *ctx, const char *path, const char *name, const struct stat *st)
{
    JNIEnv *env = ctx->env;
    const char *ext = extension_of(name);
    jstring jpath = (*env)->NewStringUTF(env, path);
    jstring jname = (*env)->NewStringUTF(env, name);
    jstring jext = (*env)->NewStringUTF(env, ext);
    (*env)->CallVoidMethod(env, ctx->client, ctx->handle, jpath, jname, jext, (jint) 1,
            (jlong) st->st_mtime, (jlong) st->st_size);
    (*env)->DeleteLocalRef(env, jpath);
    (*env)->DeleteLocalRef(env, jname);
    (*env)->DeleteLocalRef(env, jext);
    ctx->count++;
}

static void scan(ScanContext *ctx, const char *dir)
{
    DIR *d = opendir(dir);
    struct dirent *entry;
    size_t dirLen = strlen(dir);
    if (d == NULL) {
        return;
    }
    while ((entry = readdir(d)) != NULL && !(*ctx->env)->ExceptionCheck(ctx->env)) {
        const char *name = entry->d_name;
        struct stat st;
        char *path;
        if (name[0] == '.') {
            continue;
        }
        path = malloc(dirLen + strlen(name) + 2);
        if (path == NULL) {
            break;
        }
        sprintf(path, (dirLen > 0 && dir[dirLen - 1] == '/') ? "%s%s" : "%s/%s", dir, name);
        if (lstat(path, &st) == 0) {
            if (S_ISDIR(st.st_mode)) {
                scan(ctx, path);
            } else if (S_ISREG(st.st_mode)) {
                if (ctx->matchExt ? extension_matches(ctx->keyword, extension_of(name))
                        : strcasestr(name, ctx->keyword) != NULL) {
                    report(ctx, path, name, &st);
                }
            }
        }
        free(path);
    }
    closedir(d);
}

JNIEXPORT void JNICALL Java_com_obvilor_myfiles_utils_UtilsScanner_native_1setup(JNIEnv *env, jobject thiz)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jfieldID field = (*env)->GetFieldID(env, cls, "mNativeContext", "I");
    if (field != NULL) {
        (*env)->SetIntField(env, thiz, field, 1);
    }
}

JNIEXPORT jint JNICALL Java_com_obvilor_myfiles_utils_UtilsScanner_processDirectory(JNIEnv *env, jobject thiz,
        jstring path, jstring keyWord, jboolean matchExt, jobject client)
{
    ScanContext ctx;
    const char *cpath;
    if (path == NULL || keyWord == NULL || client == NULL) {
        return 0;
    }
    ctx.env = env;
    ctx.client = client;
    ctx.handle = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, client), "handleFileItemTag",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IJJ)V");
    if (ctx.handle == NULL) {
        return 0;
    }
    ctx.matchExt = matchExt;
    ctx.count = 0;
    ctx.keyword = (*env)->GetStringUTFChars(env, keyWord, NULL);
    cpath = (*env)->GetStringUTFChars(env, path, NULL);
    scan(&ctx, cpath);
    (*env)->ReleaseStringUTFChars(env, path, cpath);
    (*env)->ReleaseStringUTFChars(env, keyWord, ctx.keyword);
    return ctx.count;
}
