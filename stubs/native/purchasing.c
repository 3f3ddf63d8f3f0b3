/*
 * Stand-in for the plug-in's native library "Purchasing" (the Unity side's bridge): each of PurchasingManager's
 * native delegates hands its call on to the Unity stand-in, com.unity3d.player.UnityPlayer.receiveDelegateCall,
 * with the delegate's name and its arguments (an int as an Integer), so that what Unity would receive can be read.
 */
#include <jni.h>
#include <stdarg.h>

static void hand_on(JNIEnv *env, const char *delegate, int count, ...)
{
	jclass player = (*env)->FindClass(env, "com/unity3d/player/UnityPlayer");
	if (player == NULL)
		return;
	jmethodID receive = (*env)->GetStaticMethodID(env, player, "receiveDelegateCall", "(Ljava/lang/String;[Ljava/lang/Object;)V");
	if (receive == NULL)
		return;
	jobjectArray args = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/Object"), NULL);
	va_list list;
	va_start(list, count);
	for (int i = 0; i < count; i++)
		(*env)->SetObjectArrayElement(env, args, i, va_arg(list, jobject));
	va_end(list);
	(*env)->CallStaticVoidMethod(env, player, receive, (*env)->NewStringUTF(env, delegate), args);
}

static jobject boxed(JNIEnv *env, jint value)
{
	jclass integer = (*env)->FindClass(env, "java/lang/Integer");
	jmethodID valueOf = (*env)->GetStaticMethodID(env, integer, "valueOf", "(I)Ljava/lang/Integer;");
	return (*env)->CallStaticObjectMethod(env, integer, valueOf, value);
}

#define DELEGATE(name) JNIEXPORT void JNICALL Java_com_dordelix_purchasing_PurchasingManager_##name

DELEGATE(InvokeInitializationSucceededDelegate)(JNIEnv *env, jclass cls)
{
	hand_on(env, "InvokeInitializationSucceededDelegate", 0);
}

DELEGATE(InvokeInitializationFailedDelegate)(JNIEnv *env, jclass cls, jstring errorMessage)
{
	hand_on(env, "InvokeInitializationFailedDelegate", 1, errorMessage);
}

DELEGATE(InvokeProductReceivedDelegate)(JNIEnv *env, jclass cls, jobjectArray receivedProducts)
{
	hand_on(env, "InvokeProductReceivedDelegate", 1, receivedProducts);
}

DELEGATE(InvokeProductFailedDelegate)(JNIEnv *env, jclass cls)
{
	hand_on(env, "InvokeProductFailedDelegate", 0);
}

DELEGATE(InvokeTransactionPurchasedDelegate)(JNIEnv *env, jclass cls, jstring productIdentifier, jstring orderIdentifier, jstring receipt, jstring signature)
{
	hand_on(env, "InvokeTransactionPurchasedDelegate", 4, productIdentifier, orderIdentifier, receipt, signature);
}

DELEGATE(InvokeTransactionRestoredDelegate)(JNIEnv *env, jclass cls, jstring productIdentifier, jstring orderIdentifier, jstring receipt, jstring signature)
{
	hand_on(env, "InvokeTransactionRestoredDelegate", 4, productIdentifier, orderIdentifier, receipt, signature);
}

DELEGATE(InvokeRestoreSucceededDelegate)(JNIEnv *env, jclass cls, jint restoredCount)
{
	hand_on(env, "InvokeRestoreSucceededDelegate", 1, boxed(env, restoredCount));
}

DELEGATE(InvokeRestoreFailedDelegate)(JNIEnv *env, jclass cls, jstring errorMessage)
{
	hand_on(env, "InvokeRestoreFailedDelegate", 1, errorMessage);
}

DELEGATE(InvokeTransactionFailedDelegate)(JNIEnv *env, jclass cls, jstring error, jstring state, jint code)
{
	hand_on(env, "InvokeTransactionFailedDelegate", 3, error, state, boxed(env, code));
}

DELEGATE(InvokeFinishTransactionSucceededDelegate)(JNIEnv *env, jclass cls)
{
	hand_on(env, "InvokeFinishTransactionSucceededDelegate", 0);
}

DELEGATE(InvokeFinishTransactionFailedDelegate)(JNIEnv *env, jclass cls, jstring errorMessage)
{
	hand_on(env, "InvokeFinishTransactionFailedDelegate", 1, errorMessage);
}
