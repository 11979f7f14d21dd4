/*
 * Stand-in for libfpinit, the maker's native library, which can't be had here.
 * It holds none of the maker's link data: GetLinkInfo writes nothing into info,
 * so FPLinkDevice tries the zeros already in the array, which a module that keeps
 * the factory password 0 accepts. Any other password goes through SetLinkPassword.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_ellavo_fpdevice_UsbReader_GetLinkInfo(JNIEnv *env, jobject self, jint index, jbyteArray info)
{
	(void)env; (void)self; (void)index; (void)info;
}
