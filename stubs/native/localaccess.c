/*
 * Plain stand-in for the native VoIP codebase, which cannot be had.
 * This part: LocalAccess.RequestLocalAccessNumber, with a small replacement for the codebase's
 * query server, which cannot be had either. While Init'ed a request gets a new id and is answered
 * at once, on the caller's thread, through the ILocalAccess handler, from the request's own values
 * and the table in localaccess_numbers.h:
 * - a number with no digits gets ILocalAccessResultError with InvalidNumber (0x17);
 * - a country (aIso) that the table lacks, 0 included, gets ILocalAccessResultError with
 *   NoGeoNumberForThisArea (0x20);
 * - otherwise ILocalAccessResultOk gets one of that country's access numbers, chosen by the sum of
 *   the number's digits.
 * An error's tag is the requested number. Without Init a request is refused with -1.
 */
#include "garlelin.h"
#include "localaccess_numbers.h"

#include <stdlib.h>

#define INVALID_NUMBER 0x17
#define NO_GEO_NUMBER_FOR_THIS_AREA 0x20

static int next_request_id = 1;

/* The access number of the country for a number whose digits sum to digit_sum; NULL if none. */
static const char *access_number(int country, int digit_sum)
  {
  int i, count = 0;
  for (i = 0; local_access_numbers[i].number != NULL; i++)
    if (local_access_numbers[i].country == country)
      count++;
  if (count == 0)
    return NULL;
  digit_sum %= count;
  for (i = 0; ; i++)
    if (local_access_numbers[i].country == country && digit_sum-- == 0)
      return local_access_numbers[i].number;
  }

static void answer_error(JNIEnv *env, jobject handler, int id, int code, jstring phoneNumber)
  {
  jclass resultClass = (*env)->FindClass(env, "GarleLin/LocalAccess/ILocalAccess$ELocalAccessResult");
  jmethodID parse = (*env)->GetStaticMethodID(env, resultClass, "parse", "(I)LGarleLin/LocalAccess/ILocalAccess$ELocalAccessResult;");
  jobject result = (*env)->CallStaticObjectMethod(env, resultClass, parse, code);
  jmethodID error = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, handler), "ILocalAccessResultError",
      "(ILGarleLin/LocalAccess/ILocalAccess$ELocalAccessResult;Ljava/lang/String;)V");
  (*env)->CallVoidMethod(env, handler, error, id, result, phoneNumber);
  }

JNIEXPORT jint JNICALL Java_GarleLin_LocalAccess_LocalAccess_RequestLocalAccessNumber(JNIEnv *env, jobject self,
    jintArray inviteCountryIso, jstring phoneNumber, jint iso, jint nibbleIso)
  {
  jobject handler;
  jmethodID ok;
  char *number, *c;
  const char *access;
  int id, digits = 0, digit_sum = 0;
  (void) self; (void) inviteCountryIso; (void) nibbleIso;
  handler = gl_handler(env, H_LOCAL_ACCESS);
  if (handler == NULL)
    return -1;
  pthread_mutex_lock(&gl_state);
  id = next_request_id++;
  pthread_mutex_unlock(&gl_state);
  number = gl_chars(env, phoneNumber);
  for (c = number; *c; c++)
    if (*c >= '0' && *c <= '9')
      {
      digits++;
      digit_sum += *c - '0';
      }
  free(number);
  access = access_number(iso, digit_sum);
  if (digits == 0)
    answer_error(env, handler, id, INVALID_NUMBER, phoneNumber);
  else if (access == NULL)
    answer_error(env, handler, id, NO_GEO_NUMBER_FOR_THIS_AREA, phoneNumber);
  else
    {
    ok = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, handler), "ILocalAccessResultOk", "(ILjava/lang/String;)V");
    (*env)->CallVoidMethod(env, handler, ok, id, (*env)->NewStringUTF(env, access));
    }
  (*env)->DeleteLocalRef(env, handler);
  return id;
  }
