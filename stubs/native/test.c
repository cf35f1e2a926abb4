/*
 * Plain stand-in for the native VoIP codebase, which cannot be had.
 * Own code, written from the Java callers in GarleLin; only the native methods the app reaches.
 *
 * This part: GarleLin.Test.Test. Start needs Init (the ITest handler reports the test); it gives a
 * new test id and runs the test on its own thread, attached to the JVM: step "Resolve"
 * (getaddrinfo of the target) and step "Connect" (a UDP connect() to the first resolved address,
 * port 9, which sends nothing but needs a route). Each step is reported with
 * ITestTestDataEachStep(id, name, result text), then ITestResultOk(id) or
 * ITestResultFailed(id, false, false, "", error text, internal text). Cancel(id) stops further
 * reports for that test (0), or answers -1 for an id that is not running.
 */
#define _GNU_SOURCE
#include "garlelin.h"

#include <arpa/inet.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <unistd.h>
#include <sys/socket.h>

#define TEST_PORT 9

/* Held while a report is made and while a test is cancelled, so no report follows Cancel. */
static pthread_mutex_t report_mutex = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;

static int running[64];
static int running_count = 0;
static int next_test_id = 1;

struct test_run
  {
  int id;
  char *target;
  };

static int find_running(int id)
  {
  int i;
  for (i = 0; i < running_count; i++)
    if (running[i] == id)
      return i;
  return -1;
  }

/* Calls the ITest handler when the test still runs; step NULL reports the result. Returns 0 once cancelled. */
static int report(JNIEnv *env, int id, const char *step, const char *text, int ok, const char *internal)
  {
  jobject h;
  jclass cls;
  jmethodID m;
  jstring a, b, c, e;
  int live;
  pthread_mutex_lock(&report_mutex);
  pthread_mutex_lock(&gl_state);
  live = find_running(id) >= 0;
  pthread_mutex_unlock(&gl_state);
  h = live ? gl_handler(env, H_TEST) : NULL;
  if (h != NULL)
    {
    cls = (*env)->GetObjectClass(env, h);
    if (step != NULL)
      {
      m = (*env)->GetMethodID(env, cls, "ITestTestDataEachStep", "(ILjava/lang/String;Ljava/lang/String;)V");
      a = gl_string(env, step, strlen(step));
      b = gl_string(env, text, strlen(text));
      (*env)->CallVoidMethod(env, h, m, (jint) id, a, b);
      (*env)->DeleteLocalRef(env, a);
      (*env)->DeleteLocalRef(env, b);
      }
    else if (ok)
      {
      m = (*env)->GetMethodID(env, cls, "ITestResultOk", "(I)V");
      (*env)->CallVoidMethod(env, h, m, (jint) id);
      }
    else
      {
      m = (*env)->GetMethodID(env, cls, "ITestResultFailed",
                              "(IZZLjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
      a = gl_string(env, "", 0);
      c = gl_string(env, text, strlen(text));
      e = gl_string(env, internal, strlen(internal));
      (*env)->CallVoidMethod(env, h, m, (jint) id, JNI_FALSE, JNI_FALSE, a, c, e);
      (*env)->DeleteLocalRef(env, a);
      (*env)->DeleteLocalRef(env, c);
      (*env)->DeleteLocalRef(env, e);
      }
    if ((*env)->ExceptionCheck(env))
      {
      (*env)->ExceptionDescribe(env);
      (*env)->ExceptionClear(env);
      }
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, h);
    }
  pthread_mutex_unlock(&report_mutex);
  return live;
  }

static void *run_test(void *arg)
  {
  struct test_run *run = arg;
  JNIEnv *env = NULL;
  struct addrinfo hints, *res = NULL;
  char text[256], address[INET6_ADDRSTRLEN];
  int rc, fd, i;

  (*gl_vm)->AttachCurrentThread(gl_vm, (void **) &env, NULL);

  memset(&hints, 0, sizeof hints);
  hints.ai_family = AF_UNSPEC;
  hints.ai_socktype = SOCK_DGRAM;
  rc = getaddrinfo(run->target, NULL, &hints, &res);
  if (rc != 0)
    {
    snprintf(text, sizeof text, "failed: %s", gai_strerror(rc));
    if (report(env, run->id, "Resolve", text, 0, NULL))
      {
      snprintf(text, sizeof text, "Cannot resolve %s", run->target);
      report(env, run->id, NULL, text, 0, gai_strerror(rc));
      }
    }
  else
    {
    if (res->ai_family == AF_INET6)
      {
      inet_ntop(AF_INET6, &((struct sockaddr_in6 *) res->ai_addr)->sin6_addr, address, sizeof address);
      ((struct sockaddr_in6 *) res->ai_addr)->sin6_port = htons(TEST_PORT);
      }
    else
      {
      inet_ntop(AF_INET, &((struct sockaddr_in *) res->ai_addr)->sin_addr, address, sizeof address);
      ((struct sockaddr_in *) res->ai_addr)->sin_port = htons(TEST_PORT);
      }
    if (report(env, run->id, "Resolve", address, 0, NULL))
      {
      fd = socket(res->ai_family, SOCK_DGRAM, 0);
      rc = fd < 0 ? -1 : connect(fd, res->ai_addr, res->ai_addrlen);
      snprintf(text, sizeof text, "%s", rc == 0 ? "ok" : strerror(errno));
      if (fd >= 0)
        close(fd);
      if (report(env, run->id, "Connect", text, 0, NULL))
        {
        if (rc == 0)
          report(env, run->id, NULL, NULL, 1, NULL);
        else
          report(env, run->id, NULL, "No route to the target", 0, text);
        }
      }
    freeaddrinfo(res);
    }

  pthread_mutex_lock(&gl_state);
  i = find_running(run->id);
  if (i >= 0)
    running[i] = running[--running_count];
  pthread_mutex_unlock(&gl_state);
  free(run->target);
  free(run);
  (*gl_vm)->DetachCurrentThread(gl_vm);
  return NULL;
  }

JNIEXPORT jint JNICALL Java_GarleLin_Test_Test_Start(JNIEnv *env, jobject self, jintArray testIdOut, jstring target)
  {
  struct test_run *run;
  pthread_t thread;
  jint id;
  (void) self;
  if (!gl_initialized())
    return -1;
  pthread_mutex_lock(&gl_state);
  if (running_count == (int) (sizeof running / sizeof running[0]))
    {
    pthread_mutex_unlock(&gl_state);
    return -1;
    }
  id = next_test_id++;
  running[running_count++] = id;
  pthread_mutex_unlock(&gl_state);
  (*env)->SetIntArrayRegion(env, testIdOut, 0, 1, &id);
  run = malloc(sizeof *run);
  run->id = id;
  run->target = gl_chars(env, target);
  if (pthread_create(&thread, NULL, run_test, run) != 0)
    {
    pthread_mutex_lock(&gl_state);
    running[find_running(id)] = running[--running_count];
    pthread_mutex_unlock(&gl_state);
    free(run->target);
    free(run);
    return -1;
    }
  pthread_detach(thread);
  return 0;
  }

JNIEXPORT jint JNICALL Java_GarleLin_Test_Test_Cancel(JNIEnv *env, jobject self, jint testId)
  {
  int i;
  (void) env; (void) self;
  pthread_mutex_lock(&report_mutex);
  pthread_mutex_lock(&gl_state);
  i = find_running(testId);
  if (i >= 0)
    running[i] = running[--running_count];
  pthread_mutex_unlock(&gl_state);
  pthread_mutex_unlock(&report_mutex);
  return i >= 0 ? 0 : -1;
  }
