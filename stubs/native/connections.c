/*
 * Plain stand-in for the native VoIP codebase, which cannot be had.
 * Own code, written from the Java callers in GarleLin; only the native methods the app reaches.
 *
 * This part: GarleLin.Connections.Connections. Each result call appends one report line, in order
 * (read back through GarleLin.CodebaseStandIn.connectionReports):
 *   TcpSslConnected <id> | TcpSslData <id> <text> | TcpSslError <id> <sslErr> <sockErr> <text> |
 *   TcpSslClosed <id> <reason> <text> | UdpData <id> <text> | DnsOk <id> <host> <ips> |
 *   DnsError <id> <host> <error> | WebResponse <id> <code> <host> <length> | MailOk <id> |
 *   MailError <id> <error> | ReconnectRequest | SetFastReconnect
 * where a data <text> is the first length bytes of data read as UTF-8. The codebase's own
 * connection to its servers cannot be had: ReconnectRequest and SetFastReconnect are only kept
 * as report lines.
 * getConnectionType asks the IConnections handler given to Init
 * (IConnectionsGetCurrentInternetConnectionType); without one it is 3 (connectionTypeUnknown).
 * The test server, service processor and VoIP gateway settings are kept as set and handed back
 * through the getters' one-element arrays.
 */
#include "garlelin.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

struct line
  {
  char *text;
  size_t len;
  };
static struct line *lines = NULL;
static int line_count = 0;

struct server
  {
  jboolean use_custom_settings, overrule_address, overrule_portnr, overrule_vtp_proxy, ssl, vtp, overrule_ssl_vtp;
  char *address, *vtp_proxy;      /* NULL until set with a non-null value */
  jint portnr;
  };
static struct server connection_server, service_processor, voip_gateway;

/* Appends head followed by len bytes of tail (tail may be NULL). */
static void add_line(const char *head, const char *tail, size_t len)
  {
  size_t hl = strlen(head);
  char *text = malloc(hl + len + 1);
  struct line *grown;
  memcpy(text, head, hl);
  if (tail != NULL)
    memcpy(text + hl, tail, len);
  text[hl + len] = '\0';
  pthread_mutex_lock(&gl_state);
  grown = realloc(lines, (size_t) (line_count + 1) * sizeof *lines);
  if (grown != NULL)
    {
    lines = grown;
    lines[line_count].text = text;
    lines[line_count].len = hl + len;
    line_count++;
    text = NULL;
    }
  pthread_mutex_unlock(&gl_state);
  free(text);
  }

/* Appends "<prefix> <id> " followed by the first length bytes of data. */
static void add_data_line(JNIEnv *env, const char *prefix, jint id, jbyteArray data, jint length)
  {
  char head[64];
  jsize n = data != NULL ? (*env)->GetArrayLength(env, data) : 0;
  jbyte *bytes;
  if (length < n)
    n = length < 0 ? 0 : length;
  snprintf(head, sizeof head, "%s %d ", prefix, (int) id);
  bytes = malloc((size_t) n + 1);
  if (n > 0)
    (*env)->GetByteArrayRegion(env, data, 0, n, bytes);
  add_line(head, (const char *) bytes, (size_t) n);
  free(bytes);
  }

/* Appends the formatted head followed by the Java strings' text, separated by spaces. */
static void add_text_line(JNIEnv *env, const char *head, jstring a, jstring b)
  {
  char *ta = a != NULL || b != NULL ? gl_chars(env, a) : NULL;
  char *tb = b != NULL ? gl_chars(env, b) : NULL;
  size_t la = ta != NULL ? strlen(ta) : 0, lb = tb != NULL ? strlen(tb) : 0;
  char *tail = malloc(la + lb + 2);
  size_t n = 0;
  if (ta != NULL)
    {
    memcpy(tail, ta, la);
    n = la;
    }
  if (tb != NULL)
    {
    tail[n++] = ' ';
    memcpy(tail + n, tb, lb);
    n += lb;
    }
  add_line(head, tail, n);
  free(tail);
  free(ta);
  free(tb);
  }

JNIEXPORT jint JNICALL Java_GarleLin_Connections_Connections_Init(JNIEnv *env, jobject self)
  {
  (void) env; (void) self;
  return 0;
  }

JNIEXPORT void JNICALL Java_GarleLin_Connections_Connections_ReconnectRequest(JNIEnv *env, jobject self)
  {
  (void) env; (void) self;
  add_line("ReconnectRequest", NULL, 0);
  }

JNIEXPORT void JNICALL Java_GarleLin_Connections_Connections_SetFastReconnect(JNIEnv *env, jobject self)
  {
  (void) env; (void) self;
  add_line("SetFastReconnect", NULL, 0);
  }

JNIEXPORT void JNICALL Java_GarleLin_Connections_Connections_ConnectionMailResultOk(JNIEnv *env, jobject self, jint mailId)
  {
  char head[64];
  (void) env; (void) self;
  snprintf(head, sizeof head, "MailOk %d", (int) mailId);
  add_line(head, NULL, 0);
  }

JNIEXPORT void JNICALL Java_GarleLin_Connections_Connections_ConnectionMailResultError(JNIEnv *env, jobject self, jint mailId, jstring error)
  {
  char head[64];
  (void) self;
  snprintf(head, sizeof head, "MailError %d ", (int) mailId);
  add_text_line(env, head, error, NULL);
  }

JNIEXPORT void JNICALL Java_GarleLin_Connections_Connections_ConnectionResultTcpSslConnectionData(JNIEnv *env, jobject self,
    jint connectionId, jbyteArray data, jint length)
  {
  (void) self;
  add_data_line(env, "TcpSslData", connectionId, data, length);
  }

JNIEXPORT void JNICALL Java_GarleLin_Connections_Connections_ConnectionResultTcpSslConnectionConnected(JNIEnv *env, jobject self, jint connectionId)
  {
  char head[64];
  (void) env; (void) self;
  snprintf(head, sizeof head, "TcpSslConnected %d", (int) connectionId);
  add_line(head, NULL, 0);
  }

JNIEXPORT void JNICALL Java_GarleLin_Connections_Connections_ConnectionResultTcpSslConnectionError(JNIEnv *env, jobject self,
    jint connectionId, jint sslError, jint socketError, jstring text)
  {
  char head[96];
  (void) self;
  snprintf(head, sizeof head, "TcpSslError %d %d %d ", (int) connectionId, (int) sslError, (int) socketError);
  add_text_line(env, head, text, NULL);
  }

JNIEXPORT void JNICALL Java_GarleLin_Connections_Connections_ConnectionResultTcpSslConnectionClosed(JNIEnv *env, jobject self,
    jint connectionId, jint reason, jstring text)
  {
  char head[96];
  (void) self;
  snprintf(head, sizeof head, "TcpSslClosed %d %d ", (int) connectionId, (int) reason);
  add_text_line(env, head, text, NULL);
  }

JNIEXPORT void JNICALL Java_GarleLin_Connections_Connections_ConnectionResultUdpConnectionData(JNIEnv *env, jobject self,
    jint connectionId, jbyteArray data, jint length)
  {
  (void) self;
  add_data_line(env, "UdpData", connectionId, data, length);
  }

JNIEXPORT void JNICALL Java_GarleLin_Connections_Connections_ConnectionResultWebResponseData(JNIEnv *env, jobject self,
    jint requestId, jint responseCode, jbyteArray data, jint length, jstring hostname)
  {
  char head[96], tail[32];
  char *host = gl_chars(env, hostname);
  size_t hl = strlen(host);
  char *text = malloc(hl + sizeof tail);
  (void) self; (void) data;
  snprintf(head, sizeof head, "WebResponse %d %d ", (int) requestId, (int) responseCode);
  snprintf(tail, sizeof tail, " %d", (int) length);
  memcpy(text, host, hl);
  strcpy(text + hl, tail);
  add_line(head, text, strlen(text));
  free(text);
  free(host);
  }

JNIEXPORT void JNICALL Java_GarleLin_Connections_Connections_DnsQueryResultOk(JNIEnv *env, jobject self,
    jint queryId, jstring hostname, jstring ipaddresses)
  {
  char head[64];
  (void) self;
  snprintf(head, sizeof head, "DnsOk %d ", (int) queryId);
  add_text_line(env, head, hostname, ipaddresses);
  }

JNIEXPORT void JNICALL Java_GarleLin_Connections_Connections_DnsQueryResultError(JNIEnv *env, jobject self,
    jint queryId, jstring hostname, jstring error)
  {
  char head[64];
  (void) self;
  snprintf(head, sizeof head, "DnsError %d ", (int) queryId);
  add_text_line(env, head, hostname, error);
  }

JNIEXPORT jint JNICALL Java_GarleLin_Connections_Connections_getConnectionType(JNIEnv *env, jobject self)
  {
  jobject h = gl_handler(env, H_CONNECTIONS);
  jclass cls;
  jmethodID m;
  jint type = 3;
  (void) self;
  if (h == NULL)
    return type;
  cls = (*env)->GetObjectClass(env, h);
  m = (*env)->GetMethodID(env, cls, "IConnectionsGetCurrentInternetConnectionType", "()I");
  if (m != NULL)
    type = (*env)->CallIntMethod(env, h, m);
  (*env)->DeleteLocalRef(env, cls);
  (*env)->DeleteLocalRef(env, h);
  return type;
  }

/* ---- test settings ---- */

static void keep_string(JNIEnv *env, char **slot, jstring s)
  {
  char *text = s != NULL ? gl_chars(env, s) : NULL;
  pthread_mutex_lock(&gl_state);
  free(*slot);
  *slot = text;
  pthread_mutex_unlock(&gl_state);
  }

static void put_boolean(JNIEnv *env, jbooleanArray a, jboolean v)
  {
  (*env)->SetBooleanArrayRegion(env, a, 0, 1, &v);
  }

static void put_string(JNIEnv *env, jobjectArray a, const char *text)
  {
  jstring s = text != NULL ? gl_string(env, text, strlen(text)) : NULL;
  (*env)->SetObjectArrayElement(env, a, 0, s);
  if (s != NULL)
    (*env)->DeleteLocalRef(env, s);
  }

/* Sets the fields that the three settings share. */
static void set_common(JNIEnv *env, struct server *s, jboolean use_custom_settings, jstring address, jboolean overrule_address)
  {
  keep_string(env, &s->address, address);
  pthread_mutex_lock(&gl_state);
  s->use_custom_settings = use_custom_settings;
  s->overrule_address = overrule_address;
  pthread_mutex_unlock(&gl_state);
  }

/* Hands back the fields that the three settings share. */
static void get_common(JNIEnv *env, struct server *s, jbooleanArray use_custom_settings, jobjectArray address, jbooleanArray overrule_address)
  {
  struct server copy;
  pthread_mutex_lock(&gl_state);
  copy = *s;
  copy.address = s->address != NULL ? strdup(s->address) : NULL;
  pthread_mutex_unlock(&gl_state);
  put_boolean(env, use_custom_settings, copy.use_custom_settings);
  put_string(env, address, copy.address);
  put_boolean(env, overrule_address, copy.overrule_address);
  free(copy.address);
  }

JNIEXPORT void JNICALL Java_GarleLin_Connections_Connections_setTestConnectionServer(JNIEnv *env, jobject self,
    jboolean use_custom_settings, jstring address, jboolean overrule_address, jint portnr, jboolean overrule_portnr,
    jstring vtp_proxy, jboolean overrule_vtp_proxy, jboolean ssl, jboolean vtp, jboolean overrule_ssl_vtp)
  {
  (void) self;
  set_common(env, &connection_server, use_custom_settings, address, overrule_address);
  keep_string(env, &connection_server.vtp_proxy, vtp_proxy);
  pthread_mutex_lock(&gl_state);
  connection_server.portnr = portnr;
  connection_server.overrule_portnr = overrule_portnr;
  connection_server.overrule_vtp_proxy = overrule_vtp_proxy;
  connection_server.ssl = ssl;
  connection_server.vtp = vtp;
  connection_server.overrule_ssl_vtp = overrule_ssl_vtp;
  pthread_mutex_unlock(&gl_state);
  }

JNIEXPORT void JNICALL Java_GarleLin_Connections_Connections_getTestConnectionServer(JNIEnv *env, jobject self,
    jbooleanArray use_custom_settings, jobjectArray address, jbooleanArray overrule_address, jintArray portnr,
    jbooleanArray overrule_portnr, jobjectArray vtp_proxy, jbooleanArray overrule_vtp_proxy, jbooleanArray ssl,
    jbooleanArray vtp, jbooleanArray overrule_ssl_vtp)
  {
  struct server copy;
  (void) self;
  get_common(env, &connection_server, use_custom_settings, address, overrule_address);
  pthread_mutex_lock(&gl_state);
  copy = connection_server;
  copy.vtp_proxy = connection_server.vtp_proxy != NULL ? strdup(connection_server.vtp_proxy) : NULL;
  pthread_mutex_unlock(&gl_state);
  (*env)->SetIntArrayRegion(env, portnr, 0, 1, &copy.portnr);
  put_boolean(env, overrule_portnr, copy.overrule_portnr);
  put_string(env, vtp_proxy, copy.vtp_proxy);
  put_boolean(env, overrule_vtp_proxy, copy.overrule_vtp_proxy);
  put_boolean(env, ssl, copy.ssl);
  put_boolean(env, vtp, copy.vtp);
  put_boolean(env, overrule_ssl_vtp, copy.overrule_ssl_vtp);
  free(copy.vtp_proxy);
  }

JNIEXPORT void JNICALL Java_GarleLin_Connections_Connections_setTestServiceProcessor(JNIEnv *env, jobject self,
    jboolean use_custom_settings, jstring address, jboolean overrule_address)
  {
  (void) self;
  set_common(env, &service_processor, use_custom_settings, address, overrule_address);
  }

JNIEXPORT void JNICALL Java_GarleLin_Connections_Connections_getTestServiceProcessor(JNIEnv *env, jobject self,
    jbooleanArray use_custom_settings, jobjectArray address, jbooleanArray overrule_address)
  {
  (void) self;
  get_common(env, &service_processor, use_custom_settings, address, overrule_address);
  }

JNIEXPORT void JNICALL Java_GarleLin_Connections_Connections_setTestVoipGateway(JNIEnv *env, jobject self,
    jboolean use_custom_settings, jstring address, jboolean overrule_address)
  {
  (void) self;
  set_common(env, &voip_gateway, use_custom_settings, address, overrule_address);
  }

JNIEXPORT void JNICALL Java_GarleLin_Connections_Connections_getTestVoipGateway(JNIEnv *env, jobject self,
    jbooleanArray use_custom_settings, jobjectArray address, jbooleanArray overrule_address)
  {
  (void) self;
  get_common(env, &voip_gateway, use_custom_settings, address, overrule_address);
  }

/* ---- read-back for tests (GarleLin.CodebaseStandIn) ---- */

JNIEXPORT jobjectArray JNICALL Java_GarleLin_CodebaseStandIn_connectionReports(JNIEnv *env, jclass self)
  {
  struct line *copy;
  int n, i;
  jclass string_class = (*env)->FindClass(env, "java/lang/String");
  jobjectArray result;
  jstring s;
  (void) self;
  pthread_mutex_lock(&gl_state);
  n = line_count;
  copy = malloc((size_t) (n + 1) * sizeof *copy);
  for (i = 0; i < n; i++)
    {
    copy[i].len = lines[i].len;
    copy[i].text = malloc(lines[i].len + 1);
    memcpy(copy[i].text, lines[i].text, lines[i].len + 1);
    }
  pthread_mutex_unlock(&gl_state);
  result = (*env)->NewObjectArray(env, n, string_class, NULL);
  for (i = 0; i < n; i++)
    {
    s = gl_string(env, copy[i].text, copy[i].len);
    (*env)->SetObjectArrayElement(env, result, i, s);
    (*env)->DeleteLocalRef(env, s);
    free(copy[i].text);
    }
  free(copy);
  return result;
  }

JNIEXPORT void JNICALL Java_GarleLin_CodebaseStandIn_clearConnectionReports(JNIEnv *env, jclass self)
  {
  int i;
  (void) env; (void) self;
  pthread_mutex_lock(&gl_state);
  for (i = 0; i < line_count; i++)
    free(lines[i].text);
  line_count = 0;
  pthread_mutex_unlock(&gl_state);
  }
