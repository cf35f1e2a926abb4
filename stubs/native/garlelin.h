/*
 * Plain stand-in for the native VoIP codebase, which cannot be had.
 * Own code, written from the Java callers in GarleLin; only the native methods the app reaches.
 * Shared state of the stand-in's parts: garlelin.c (CLock, Init/Exit, calls, media, account,
 * number plan, read-back), test.c (the diagnostic test) and connections.c (Connections).
 */
#ifndef GARLELIN_STANDIN_H
#define GARLELIN_STANDIN_H

#include <jni.h>
#include <pthread.h>
#include <stddef.h>

/* Slots of the handlers given to CGarleLin.Init, in its argument order. */
enum
  {
  H_CALL_CONTROL, H_CONNECTIONS, H_USER_ALERT, H_CONFIG_STORAGE, H_MEDIA, H_USER_ACCOUNT, H_P2P,
  H_CHAT, H_CHAT_STORAGE, H_CHARGE, H_P2P_CONTROL, H_SMS, H_LOCAL_ACCESS, H_TEST, H_NOTIBOX,
  H_COUNT
  };

extern JavaVM *gl_vm;

/* Guards the stand-in's own state (handlers, sessions, account, reports); never held during a callback. */
extern pthread_mutex_t gl_state;

/* A local reference to the handler in the given slot, or NULL without Init; the caller deletes it. */
jobject gl_handler(JNIEnv *env, int slot);

/* Whether Init was given handlers and Exit has not run since. */
int gl_initialized(void);

/* A Java String decoded as UTF-8 from len bytes (new String(bytes, "UTF-8")). */
jstring gl_string(JNIEnv *env, const char *bytes, size_t len);

/* A malloc'ed copy of a Java String's UTF-8 text ("" for null). */
char *gl_chars(JNIEnv *env, jstring s);

#endif
