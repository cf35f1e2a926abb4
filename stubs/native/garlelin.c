/*
 * Plain stand-in for the native VoIP codebase, which cannot be had.
 * Own code, written from the Java callers in GarleLin; only the native methods the app reaches.
 *
 * This part: CLock (one process-wide recursive mutex), CGarleLin.Init/Exit (global references of
 * the 15 handlers), CallControl (sessions by id), Media (microphone mute), UserAccount (plain
 * sign-in), NumberPlan.ApplyNumberPlan and the read-back natives of GarleLin.CodebaseStandIn.
 *
 * Calls: while Init'ed, StartCall with a non-empty number gives a new session id (> 0) that keeps
 * the number; otherwise -1. EndCall and SendDtmf answer 0 for a live session, -1 for any other id.
 * Exit ends the live calls.
 *
 * Sign-in: no sign-in service can be had. LogOn needs Init (the account handler reports the
 * state); a non-empty user name and password give LoggedOn, anything else LoggedOnFailed; LogOff
 * gives LoggedOff. Each change is reported at once, on the caller's thread, through
 * IUserAccount.IUserAccountUserStateChanged.
 *
 * Country: GetCurrentCountryCode answers the logged-on account's country calling code, taken from
 * the user name when it is an international number ("+CC..." or "00CC...", the code's length by
 * the ITU numbering plan: 1 and 7 alone, the listed two-digit codes, else three digits); otherwise
 * the default 31. It is 0 when no account is logged on.
 *
 * Number plan: ApplyNumberPlan gives the international form "+<cc>..." of a number: readability
 * characters are dropped, "+..." stays, "00..." becomes "+...", a national "0..." becomes
 * "+<cc><rest>" and other digits "+<cc><digits>"; without a country code (<= 0) a national number
 * stays as cleaned. nationalPrefix and allowSpecial do not change the result; tIso and the area
 * code are handed back in the result.
 */
#include "garlelin.h"

#include <stdlib.h>
#include <string.h>

#define DEFAULT_COUNTRY_CODE 31

JavaVM *gl_vm = NULL;
pthread_mutex_t gl_state = PTHREAD_MUTEX_INITIALIZER;

static pthread_mutex_t clock_mutex;
static jobject handlers[H_COUNT];
static int initialized = 0;

struct session
  {
  int id;
  char *number;
  };
static struct session *sessions = NULL;
static int session_count = 0;
static int next_session_id = 1;

static int microphone_muted = 0;

static int user_state = 0;          /* IUserAccount.UserState value: LoggedOff */
static char *user_name = NULL;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
  {
  pthread_mutexattr_t attr;
  (void) reserved;
  gl_vm = vm;
  pthread_mutexattr_init(&attr);
  pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
  pthread_mutex_init(&clock_mutex, &attr);
  pthread_mutexattr_destroy(&attr);
  return JNI_VERSION_1_6;
  }

jobject gl_handler(JNIEnv *env, int slot)
  {
  jobject h;
  pthread_mutex_lock(&gl_state);
  h = handlers[slot] != NULL ? (*env)->NewLocalRef(env, handlers[slot]) : NULL;
  pthread_mutex_unlock(&gl_state);
  return h;
  }

int gl_initialized(void)
  {
  int i;
  pthread_mutex_lock(&gl_state);
  i = initialized;
  pthread_mutex_unlock(&gl_state);
  return i;
  }

jstring gl_string(JNIEnv *env, const char *bytes, size_t len)
  {
  jbyteArray a = (*env)->NewByteArray(env, (jsize) len);
  jclass cls = (*env)->FindClass(env, "java/lang/String");
  jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
  jstring charset = (*env)->NewStringUTF(env, "UTF-8");
  jstring s;
  (*env)->SetByteArrayRegion(env, a, 0, (jsize) len, (const jbyte *) bytes);
  s = (jstring) (*env)->NewObject(env, cls, ctor, a, charset);
  (*env)->DeleteLocalRef(env, a);
  (*env)->DeleteLocalRef(env, charset);
  (*env)->DeleteLocalRef(env, cls);
  return s;
  }

char *gl_chars(JNIEnv *env, jstring s)
  {
  const char *c;
  char *copy;
  if (s == NULL)
    return strdup("");
  c = (*env)->GetStringUTFChars(env, s, NULL);
  copy = strdup(c);
  (*env)->ReleaseStringUTFChars(env, s, c);
  return copy;
  }

/* ---- CLock ---- */

JNIEXPORT void JNICALL Java_GarleLin_CLock_Lock(JNIEnv *env, jobject self)
  {
  (void) env; (void) self;
  pthread_mutex_lock(&clock_mutex);
  }

JNIEXPORT void JNICALL Java_GarleLin_CLock_Unlock(JNIEnv *env, jobject self)
  {
  (void) env; (void) self;
  pthread_mutex_unlock(&clock_mutex);
  }

/* ---- CGarleLin ---- */

static void drop_handlers(JNIEnv *env)
  {
  int i;
  for (i = 0; i < H_COUNT; i++)
    {
    if (handlers[i] != NULL)
      (*env)->DeleteGlobalRef(env, handlers[i]);
    handlers[i] = NULL;
    }
  }

JNIEXPORT jint JNICALL Java_GarleLin_CGarleLin_Init(JNIEnv *env, jobject self,
    jobject callControl, jobject connections, jobject userAlert, jobject configStorage, jobject media,
    jobject userAccount, jobject p2p, jobject chat, jobject chatStorage, jobject charge,
    jobject p2pControl, jobject sms, jobject localAccess, jobject test, jobject notibox)
  {
  jobject given[H_COUNT];
  int i;
  (void) self;
  given[H_CALL_CONTROL] = callControl;  given[H_CONNECTIONS] = connections;
  given[H_USER_ALERT] = userAlert;      given[H_CONFIG_STORAGE] = configStorage;
  given[H_MEDIA] = media;               given[H_USER_ACCOUNT] = userAccount;
  given[H_P2P] = p2p;                   given[H_CHAT] = chat;
  given[H_CHAT_STORAGE] = chatStorage;  given[H_CHARGE] = charge;
  given[H_P2P_CONTROL] = p2pControl;    given[H_SMS] = sms;
  given[H_LOCAL_ACCESS] = localAccess;  given[H_TEST] = test;
  given[H_NOTIBOX] = notibox;
  pthread_mutex_lock(&gl_state);
  drop_handlers(env);
  for (i = 0; i < H_COUNT; i++)
    handlers[i] = given[i] != NULL ? (*env)->NewGlobalRef(env, given[i]) : NULL;
  initialized = 1;
  pthread_mutex_unlock(&gl_state);
  return 0;
  }

JNIEXPORT void JNICALL Java_GarleLin_CGarleLin_Exit(JNIEnv *env, jobject self)
  {
  int i;
  (void) self;
  pthread_mutex_lock(&gl_state);
  drop_handlers(env);
  initialized = 0;
  /* the calls end with the codebase */
  for (i = 0; i < session_count; i++)
    free(sessions[i].number);
  session_count = 0;
  pthread_mutex_unlock(&gl_state);
  }

/* ---- CallControl ---- */

static int find_session(int id)
  {
  int i;
  for (i = 0; i < session_count; i++)
    if (sessions[i].id == id)
      return i;
  return -1;
  }

JNIEXPORT jboolean JNICALL Java_GarleLin_CallControl_CallControl_IsVoipCallAllowed(JNIEnv *env, jobject self)
  {
  (void) env; (void) self;
  return gl_initialized() ? JNI_TRUE : JNI_FALSE;
  }

JNIEXPORT jint JNICALL Java_GarleLin_CallControl_CallControl_StartCall(JNIEnv *env, jobject self,
    jintArray codecs, jstring dialedNr, jint enforcedCodec, jint param1, jint param2, jint param3)
  {
  char *number = gl_chars(env, dialedNr);
  struct session *grown;
  int id = -1;
  (void) self; (void) codecs; (void) enforcedCodec; (void) param1; (void) param2; (void) param3;
  pthread_mutex_lock(&gl_state);
  if (initialized && number[0] != '\0')
    {
    grown = realloc(sessions, (size_t) (session_count + 1) * sizeof *sessions);
    if (grown != NULL)
      {
      sessions = grown;
      id = next_session_id++;
      sessions[session_count].id = id;
      sessions[session_count].number = number;
      session_count++;
      number = NULL;
      }
    }
  pthread_mutex_unlock(&gl_state);
  free(number);
  return id;
  }

JNIEXPORT jint JNICALL Java_GarleLin_CallControl_CallControl_EndCall(JNIEnv *env, jobject self, jint sessionId)
  {
  int i;
  (void) env; (void) self;
  pthread_mutex_lock(&gl_state);
  i = find_session(sessionId);
  if (i >= 0)
    {
    free(sessions[i].number);
    sessions[i] = sessions[--session_count];
    }
  pthread_mutex_unlock(&gl_state);
  return i >= 0 ? 0 : -1;
  }

JNIEXPORT jint JNICALL Java_GarleLin_CallControl_CallControl_SendDtmf(JNIEnv *env, jobject self, jint sessionId, jstring dial)
  {
  int i;
  (void) env; (void) self; (void) dial;
  pthread_mutex_lock(&gl_state);
  i = find_session(sessionId);
  pthread_mutex_unlock(&gl_state);
  return i >= 0 ? 0 : -1;
  }

/* ---- Media ---- */

JNIEXPORT jint JNICALL Java_GarleLin_Media_Media_Init(JNIEnv *env, jobject self)
  {
  (void) env; (void) self;
  pthread_mutex_lock(&gl_state);
  microphone_muted = 0;
  pthread_mutex_unlock(&gl_state);
  return 0;
  }

JNIEXPORT void JNICALL Java_GarleLin_Media_Media_MuteMicrophone(JNIEnv *env, jobject self, jboolean muted)
  {
  (void) env; (void) self;
  pthread_mutex_lock(&gl_state);
  microphone_muted = muted ? 1 : 0;
  pthread_mutex_unlock(&gl_state);
  }

/* ---- UserAccount ---- */

static void report_user_state(JNIEnv *env, int state)
  {
  jobject h;
  jclass cls;
  jmethodID m;
  pthread_mutex_lock(&gl_state);
  user_state = state;
  pthread_mutex_unlock(&gl_state);
  h = gl_handler(env, H_USER_ACCOUNT);
  if (h == NULL)
    return;
  cls = (*env)->GetObjectClass(env, h);
  m = (*env)->GetMethodID(env, cls, "IUserAccountUserStateChanged", "(I)V");
  if (m != NULL)
    (*env)->CallVoidMethod(env, h, m, (jint) state);
  (*env)->DeleteLocalRef(env, cls);
  (*env)->DeleteLocalRef(env, h);
  }

JNIEXPORT jint JNICALL Java_GarleLin_UserAccount_UserAccount_LogOn(JNIEnv *env, jobject self,
    jstring userName, jstring password, jint lookupType, jint lookupValue)
  {
  char *user, *pass;
  int ok;
  (void) self; (void) lookupType; (void) lookupValue;
  if (!gl_initialized())
    return -1;
  user = gl_chars(env, userName);
  pass = gl_chars(env, password);
  ok = user[0] != '\0' && pass[0] != '\0';
  free(pass);
  pthread_mutex_lock(&gl_state);
  free(user_name);
  user_name = ok ? user : NULL;
  pthread_mutex_unlock(&gl_state);
  if (!ok)
    free(user);
  report_user_state(env, ok ? 6 /* LoggedOn */ : 2 /* LoggedOnFailed */);
  return 0;
  }

JNIEXPORT void JNICALL Java_GarleLin_UserAccount_UserAccount_LogOff(JNIEnv *env, jobject self)
  {
  (void) self;
  pthread_mutex_lock(&gl_state);
  free(user_name);
  user_name = NULL;
  pthread_mutex_unlock(&gl_state);
  report_user_state(env, 0 /* LoggedOff */);
  }

/* Length of the country calling code at the start of digits (ITU-T E.164 assignments). */
static int calling_code_length(const char *d)
  {
  static const char *two_digit[] =
    {
    "20", "27", "30", "31", "32", "33", "34", "36", "39", "40", "41", "43", "44", "45", "46", "47",
    "48", "49", "51", "52", "53", "54", "55", "56", "57", "58", "60", "61", "62", "63", "64", "65",
    "66", "81", "82", "84", "86", "90", "91", "92", "93", "94", "95", "98", NULL
    };
  int i;
  if (d[0] == '1' || d[0] == '7')
    return 1;
  for (i = 0; two_digit[i] != NULL; i++)
    if (strncmp(d, two_digit[i], 2) == 0)
      return 2;
  return 3;
  }

/* Copy of s without readability characters: digits, '*', '#' and a leading '+' stay. */
static char *clean_number(const char *s)
  {
  char *out = malloc(strlen(s) + 1);
  size_t n = 0;
  for (; *s; s++)
    if ((*s >= '0' && *s <= '9') || *s == '*' || *s == '#' || (*s == '+' && n == 0))
      out[n++] = *s;
  out[n] = '\0';
  return out;
  }

JNIEXPORT jint JNICALL Java_GarleLin_UserAccount_UserAccount_GetCurrentCountryCode(JNIEnv *env, jobject self)
  {
  char *digits = NULL;
  const char *d;
  int code = 0, len, i;
  (void) env; (void) self;
  pthread_mutex_lock(&gl_state);
  if (user_state == 6 && user_name != NULL)
    digits = clean_number(user_name);
  pthread_mutex_unlock(&gl_state);
  if (digits == NULL)
    return 0;
  d = digits[0] == '+' ? digits + 1 : strncmp(digits, "00", 2) == 0 ? digits + 2 : NULL;
  code = DEFAULT_COUNTRY_CODE;
  if (d != NULL && d[0] >= '1' && d[0] <= '9')
    {
    len = calling_code_length(d);
    if ((int) strspn(d, "0123456789") > len)
      for (code = 0, i = 0; i < len; i++)
        code = code * 10 + (d[i] - '0');
    }
  free(digits);
  return code;
  }

/* ---- NumberPlan ---- */

JNIEXPORT jobject JNICALL Java_GarleLin_NumberPlan_NumberPlan_ApplyNumberPlan(JNIEnv *env, jclass self,
    jstring phoneNumber, jint countryIso, jboolean nationalPrefix, jint tIso, jstring areaCode, jboolean allowSpecial)
  {
  char *given = gl_chars(env, phoneNumber);
  char *number = clean_number(given);
  char *international = malloc(strlen(number) + 16);
  jclass cls;
  jmethodID ctor;
  jstring text;
  jobject result = NULL;
  (void) self; (void) nationalPrefix; (void) allowSpecial;
  if (number[0] == '+' || countryIso <= 0)
    strcpy(international, number);
  else if (strncmp(number, "00", 2) == 0)
    sprintf(international, "+%s", number + 2);
  else
    sprintf(international, "+%d%s", (int) countryIso, number[0] == '0' ? number + 1 : number);
  if (number[0] != '\0')
    {
    cls = (*env)->FindClass(env, "GarleLin/NumberPlan/ApplyNumberPlan");
    ctor = cls != NULL ? (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;IILjava/lang/String;)V") : NULL;
    if (ctor != NULL)
      {
      text = gl_string(env, international, strlen(international));
      result = (*env)->NewObject(env, cls, ctor, text, countryIso, tIso, areaCode);
      }
    }
  free(international);
  free(number);
  free(given);
  return result;
  }

/* ---- read-back for tests (GarleLin.CodebaseStandIn) ---- */

JNIEXPORT jstring JNICALL Java_GarleLin_CodebaseStandIn_callNumber(JNIEnv *env, jclass cls, jint sessionId)
  {
  char *number = NULL;
  jstring s = NULL;
  int i;
  (void) cls;
  pthread_mutex_lock(&gl_state);
  i = find_session(sessionId);
  if (i >= 0)
    number = strdup(sessions[i].number);
  pthread_mutex_unlock(&gl_state);
  if (number != NULL)
    s = gl_string(env, number, strlen(number));
  free(number);
  return s;
  }

JNIEXPORT jboolean JNICALL Java_GarleLin_CodebaseStandIn_microphoneMuted(JNIEnv *env, jclass cls)
  {
  int m;
  (void) env; (void) cls;
  pthread_mutex_lock(&gl_state);
  m = microphone_muted;
  pthread_mutex_unlock(&gl_state);
  return m ? JNI_TRUE : JNI_FALSE;
  }

JNIEXPORT jboolean JNICALL Java_GarleLin_CodebaseStandIn_initialized(JNIEnv *env, jclass cls)
  {
  (void) env; (void) cls;
  return gl_initialized() ? JNI_TRUE : JNI_FALSE;
  }

JNIEXPORT jint JNICALL Java_GarleLin_CodebaseStandIn_userState(JNIEnv *env, jclass cls)
  {
  int s;
  (void) env; (void) cls;
  pthread_mutex_lock(&gl_state);
  s = user_state;
  pthread_mutex_unlock(&gl_state);
  return s;
  }
