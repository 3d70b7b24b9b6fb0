/*
 * Stand-in for the app's missing native library "native-lib", which AESUtils loads. It holds none
 * of the product's secrets: the key, cipher mode and passwords that data, the protocol and file
 * formats need are this project's own values (the data assets, the test firmware and the device
 * stand-in use the same ones), and the user and admin names and passwords are null, so no login
 * matches them.
 */
#include <jni.h>
#include <stddef.h>

#define STRING_OF(name, value) \
    JNIEXPORT jstring JNICALL Java_com_torverel_libbase_utils_AESUtils_##name(JNIEnv *env, jobject self) { \
        return value == NULL ? NULL : (*env)->NewStringUTF(env, value); \
    }

static const char *const ASSET_KEY = "StandInAssetKey1";
static const char *const CIPHER_MODE = "AES/ECB/PKCS5Padding";
static const char *const DATABASE_PASSWORD = "stand-in-database";
static const char *const PROTOCOL_PASSWORD = "StandInProtocol1";
static const char *const NO_CREDENTIAL = NULL;

STRING_OF(aesKeyFromJNI, ASSET_KEY)
STRING_OF(cipherModeFromJNI, CIPHER_MODE)
STRING_OF(sqlCipherPassword, DATABASE_PASSWORD)
STRING_OF(publicAES128Password, PROTOCOL_PASSWORD)
STRING_OF(userName, NO_CREDENTIAL)
STRING_OF(adminName, NO_CREDENTIAL)
STRING_OF(userPassword, NO_CREDENTIAL)
STRING_OF(adminPassword, NO_CREDENTIAL)
