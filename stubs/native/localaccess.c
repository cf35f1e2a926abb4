/*
 * Plain stand-in for the native VoIP codebase, which cannot be had (shared/GAPS.md part 3).
 * This part: LocalAccess.RequestLocalAccessNumber. The local access number comes from the
 * codebase's query server, which cannot be had either: while Init'ed a request gets a new id and
 * is answered at once, on the caller's thread, through ILocalAccess.ILocalAccessResultError with
 * NoQueryServerAvailable (code 0x05) and the requested number as the tag; without Init it is
 * refused with -1.
 */
#include "garlelin.h"

#include <stdlib.h>

#define NO_QUERY_SERVER_AVAILABLE 0x05

static int next_request_id = 1;

JNIEXPORT jint JNICALL Java_GarleLin_LocalAccess_LocalAccess_RequestLocalAccessNumber(JNIEnv *env, jobject self,
    jintArray inviteCountryIso, jstring phoneNumber, jint iso, jint nibbleIso)
  {
  jobject handler;
  jclass resultClass;
  jmethodID parse, error;
  jobject result;
  int id;
  (void) self; (void) inviteCountryIso; (void) iso; (void) nibbleIso;
  handler = gl_handler(env, H_LOCAL_ACCESS);
  if (handler == NULL)
    return -1;
  pthread_mutex_lock(&gl_state);
  id = next_request_id++;
  pthread_mutex_unlock(&gl_state);
  resultClass = (*env)->FindClass(env, "GarleLin/LocalAccess/ILocalAccess$ELocalAccessResult");
  parse = (*env)->GetStaticMethodID(env, resultClass, "parse", "(I)LGarleLin/LocalAccess/ILocalAccess$ELocalAccessResult;");
  result = (*env)->CallStaticObjectMethod(env, resultClass, parse, NO_QUERY_SERVER_AVAILABLE);
  error = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, handler), "ILocalAccessResultError",
      "(ILGarleLin/LocalAccess/ILocalAccess$ELocalAccessResult;Ljava/lang/String;)V");
  (*env)->CallVoidMethod(env, handler, error, id, result, phoneNumber);
  (*env)->DeleteLocalRef(env, handler);
  return id;
  }
