/*
 * Stand-in for the native card kernel library libReadCard: the six natives of ReadCardCommand,
 * BeginEmvTransactionCommand, CompleteEmvTransactionCommand, BeginOfflineTrxCommand,
 * EnterPinCommand and CheckFilesCommand. Each hands its arguments on to the Java stand-in
 * standin.readcard.ReadCardKernel (stubs/java), which does the kernel's work through the HAL.
 */
#include <jni.h>

#define KERNEL "standin/readcard/ReadCardKernel"
#define PKG "Lcom/sdk/common/messages/terminal/"
#define CTX "Landroid/content/Context;"
#define STR "Ljava/lang/String;"

static jmethodID kernel(JNIEnv *env, jclass *cls, const char *name, const char *sig) {
    *cls = (*env)->FindClass(env, KERNEL);
    if (*cls == NULL) {
        return NULL;
    }
    return (*env)->GetStaticMethodID(env, *cls, name, sig);
}

JNIEXPORT jobject JNICALL
Java_com_sdk_common_messages_aria_commands_ReadCardCommand_ReadCard(
        JNIEnv *env, jobject self, jobject context, jlong mode, jlong timeout, jstring emvTrxType,
        jstring amount, jstring amountOther, jstring currency, jboolean icc, jboolean magstripe,
        jboolean ctls, jboolean manualEntry, jstring dk, jboolean stopped) {
    jclass cls;
    jmethodID m = kernel(env, &cls, "readCard",
            "(" CTX "JJ" STR STR STR STR "ZZZZ" STR "Z)" PKG "ReadCardMessage;");
    if (m == NULL) {
        return NULL;
    }
    return (*env)->CallStaticObjectMethod(env, cls, m, context, mode, timeout, emvTrxType, amount,
            amountOther, currency, icc, magstripe, ctls, manualEntry, dk, stopped);
}

JNIEXPORT jobject JNICALL
Java_com_sdk_common_messages_aria_commands_BeginEmvTransactionCommand_BeginTransaction(
        JNIEnv *env, jobject self, jobject context, jlong timeout, jstring amount, jstring currency,
        jstring emvTrxType, jstring opType) {
    jclass cls;
    jmethodID m = kernel(env, &cls, "beginTransaction",
            "(" CTX "J" STR STR STR STR ")" PKG "BeginEmvTransactionMessage;");
    if (m == NULL) {
        return NULL;
    }
    return (*env)->CallStaticObjectMethod(env, cls, m, context, timeout, amount, currency,
            emvTrxType, opType);
}

JNIEXPORT jobject JNICALL
Java_com_sdk_common_messages_aria_commands_CompleteEmvTransactionCommand_CompleteTransaction(
        JNIEnv *env, jobject self, jobject context, jstring cid2, jstring responseCode,
        jstring issuerAppData, jstring authCode, jstring scriptResult) {
    jclass cls;
    jmethodID m = kernel(env, &cls, "completeTransaction",
            "(" CTX STR STR STR STR STR ")" PKG "CompleteEmvTransactionMessage;");
    if (m == NULL) {
        return NULL;
    }
    return (*env)->CallStaticObjectMethod(env, cls, m, context, cid2, responseCode, issuerAppData,
            authCode, scriptResult);
}

JNIEXPORT jobject JNICALL
Java_com_sdk_common_messages_aria_commands_BeginOfflineTrxCommand_BeginOfflineTransaction(
        JNIEnv *env, jobject self, jobject context, jlong timeout, jstring opType, jstring amount,
        jstring currency) {
    jclass cls;
    jmethodID m = kernel(env, &cls, "beginOfflineTransaction",
            "(" CTX "J" STR STR STR ")" PKG "BeginOfflineTrxMessage;");
    if (m == NULL) {
        return NULL;
    }
    return (*env)->CallStaticObjectMethod(env, cls, m, context, timeout, opType, amount, currency);
}

JNIEXPORT jobject JNICALL
Java_com_sdk_common_messages_aria_commands_EnterPinCommand_EnterPin(
        JNIEnv *env, jobject self, jobject context, jstring pan, jstring amount, jstring currency,
        jstring opType, jstring formId) {
    jclass cls;
    jmethodID m = kernel(env, &cls, "enterPin",
            "(" CTX STR STR STR STR STR ")" PKG "EnterPinMessage;");
    if (m == NULL) {
        return NULL;
    }
    return (*env)->CallStaticObjectMethod(env, cls, m, context, pan, amount, currency, opType,
            formId);
}

JNIEXPORT void JNICALL
Java_com_sdk_common_messages_aria_commands_CheckFilesCommand_ReloadResources(
        JNIEnv *env, jobject self, jobject context) {
    jclass cls;
    jmethodID m = kernel(env, &cls, "reloadResources", "(" CTX ")V");
    if (m == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, cls, m, context);
}
