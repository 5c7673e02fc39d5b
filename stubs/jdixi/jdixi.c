/*
 * Stand-in for the native Dixi text-to-speech engine (libjDixi) behind the native methods of
 * privelin.id.l2f.jdixi.JDixi. It is a plain synthesizer: it reads the voice names of the config,
 * queues texts per handle and, on a thread of its own, turns each text into DixiResultEvents made
 * from the text itself: its tokens, its words, one phone per letter or digit (0.08 s each), a
 * square wave at 16 kHz whose pitch follows each letter, and the marks of SSML.
 * No lock of this file is held while Java code runs.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define NO_ERROR 1
#define ERROR (-1)
#define XML_ERROR (-7004)
#define INVALID_HANDLE (-7005)
#define INVALID_STATE (-7006)
#define CANNOT_OPEN_FILE_TO_READ (-7009)
#define VOICE_NOT_FOUND (-7013)
#define INVALID_PARAMETERS (-7014)

/* JDixi.JDixiState values */
enum { DEALLOCATED, ALLOCATING, DEALLOCATING, PAUSED, RESUMED };

/* DixiEvent ids */
#define EVENT_ALLOCATING_RESOURCES 1000
#define EVENT_ALLOCATED 1001
#define EVENT_DEALLOCATING_RESOURCES 1002
#define EVENT_DEALLOCATED 1003
#define EVENT_PAUSED 1004
#define EVENT_RESUMED 1006
#define EVENT_UTTERANCE 2000
#define EVENT_QUEUE_EMPTY 2002
#define EVENT_QUEUE_NOT_EMPTY 2003

/* JDixi.speak operation bits */
#define SPEAK_SSML 2
#define SPEAK_FILE 4

#define RATE 16000
#define PHONE_SAMPLES 1280
#define PHONE_SECONDS 0.08f

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_privelin_id_l2f_jdixi_JDixi_##name

typedef struct text {
	int id;
	int ssml;
	char *data;
	struct text *next;
} text_t;

typedef struct param {
	char *key;
	char *value;
	struct param *next;
} param_t;

typedef struct engine {
	int released, configured, state, running, announcing, last_text_id;
	int nvoices, current_voice, nlisteners;
	char **voices;
	jobject *listeners;
	text_t *queue;
	param_t *params;
	pthread_t thread;
} engine_t;

typedef struct mark {
	char *name;
	int position;
} mark_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;
/* Every handle ever given; a released one stays, so that its number is never reused. */
static engine_t **engines;
static int nengines;
static JavaVM *vm;
static jclass eventClass, resultClass, stringClass;
static jmethodID eventInit, resultInit, setInfo, listenerEvent;
static jfieldID eventId;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
	JNIEnv *env;
	vm = jvm;
	if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
		return JNI_ERR;
	eventClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "privelin/id/l2f/jdixi/DixiEvent"));
	resultClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "privelin/id/l2f/jdixi/DixiResultEvent"));
	stringClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/String"));
	eventInit = (*env)->GetMethodID(env, eventClass, "<init>", "()V");
	resultInit = (*env)->GetMethodID(env, resultClass, "<init>", "()V");
	setInfo = (*env)->GetMethodID(env, eventClass, "setInfo", "(Ljava/lang/String;Ljava/lang/String;)V");
	eventId = (*env)->GetFieldID(env, eventClass, "_id", "I");
	listenerEvent = (*env)->GetMethodID(env, (*env)->FindClass(env, "privelin/id/l2f/jdixi/IDixiEventListener"),
			"event", "(Lprivelin/id/l2f/jdixi/DixiEvent;)V");
	return JNI_VERSION_1_6;
}

/* The engine of a live handle, or NULL; called with the lock held. */
static engine_t *get(int handle) {
	return handle >= 0 && handle < nengines && !engines[handle]->released ? engines[handle] : NULL;
}

static int allocated(engine_t *e) {
	return e->state == PAUSED || e->state == RESUMED;
}

/* A Java string of ISO-8859-1 text; NULL gives null. */
static jstring latin1(JNIEnv *env, const char *text, int length) {
	jchar *chars;
	jstring string;
	int i;
	if (!text)
		return NULL;
	chars = malloc((length + 1) * sizeof(jchar));
	for (i = 0; i < length; i++)
		chars[i] = (unsigned char) text[i];
	string = (*env)->NewString(env, chars, length);
	free(chars);
	return string;
}

static jstring jstr(JNIEnv *env, const char *text) {
	return latin1(env, text, text ? (int) strlen(text) : 0);
}

/* The ISO-8859-1 bytes of a Java string, NUL-terminated; null gives NULL. */
static char *cstr(JNIEnv *env, jstring string) {
	jsize i, length;
	jchar *chars;
	char *text;
	if (!string)
		return NULL;
	length = (*env)->GetStringLength(env, string);
	chars = malloc((length + 1) * sizeof(jchar));
	text = malloc(length + 1);
	(*env)->GetStringRegion(env, string, 0, length, chars);
	for (i = 0; i < length; i++)
		text[i] = chars[i] < 256 ? (char) chars[i] : '?';
	text[length] = 0;
	free(chars);
	return text;
}

/* The bytes of an array up to its NUL or its end, NUL-terminated; null gives NULL. */
static char *array_text(JNIEnv *env, jbyteArray array) {
	jsize length;
	char *text;
	if (!array)
		return NULL;
	length = (*env)->GetArrayLength(env, array);
	text = calloc(length + 1, 1);
	(*env)->GetByteArrayRegion(env, array, 0, length, (jbyte *) text);
	return text;
}

static char *read_file(const char *path) {
	FILE *file = path ? fopen(path, "rb") : NULL;
	char *text;
	long length;
	if (!file)
		return NULL;
	fseek(file, 0, SEEK_END);
	length = ftell(file);
	rewind(file);
	text = calloc(length + 1, 1);
	length = fread(text, 1, length, file);
	text[length] = 0;
	fclose(file);
	return text;
}

/* The value of the attribute name="…" (or '…') of a NUL-terminated tag, or NULL. */
static char *attribute(const char *tag, const char *name) {
	size_t length = strlen(name);
	const char *p, *end;
	for (p = strstr(tag, name); p; p = strstr(p + 1, name)) {
		if (strchr(" \t\r\n", p[-1]) && p[length] == '=' && (p[length + 1] == '"' || p[length + 1] == '\'')
				&& (end = strchr(p + length + 2, p[length + 1])))
			return strndup(p + length + 2, end - p - length - 2);
	}
	return NULL;
}

static void free_texts(text_t *text) {
	while (text) {
		text_t *next = text->next;
		free(text->data);
		free(text);
		text = next;
	}
}

static void add_voice(engine_t *e, char *name) {
	e->voices = realloc(e->voices, (e->nvoices + 1) * sizeof(char *));
	e->voices[e->nvoices++] = name;
}

static void free_voices(engine_t *e) {
	while (e->nvoices > 0)
		free(e->voices[--e->nvoices]);
}

/* Sends the event to every listener of the engine, printing and clearing what a listener throws. */
static void raise(JNIEnv *env, engine_t *e, jobject event) {
	jobject *targets;
	int i, n;
	pthread_mutex_lock(&lock);
	n = e->nlisteners;
	targets = malloc((n + 1) * sizeof(jobject));
	for (i = 0; i < n; i++)
		targets[i] = (*env)->NewGlobalRef(env, e->listeners[i]);
	pthread_mutex_unlock(&lock);
	for (i = 0; i < n; i++) {
		(*env)->CallVoidMethod(env, targets[i], listenerEvent, event);
		if ((*env)->ExceptionCheck(env))
			(*env)->ExceptionDescribe(env);
		(*env)->DeleteGlobalRef(env, targets[i]);
	}
	free(targets);
}

static void info(JNIEnv *env, jobject event, const char *name, const char *value) {
	jstring jname = jstr(env, name), jvalue = jstr(env, value);
	(*env)->CallVoidMethod(env, event, setInfo, jname, jvalue);
	(*env)->DeleteLocalRef(env, jname);
	(*env)->DeleteLocalRef(env, jvalue);
}

static void info_int(JNIEnv *env, jobject event, const char *name, int value) {
	char text[16];
	snprintf(text, sizeof text, "%d", value);
	info(env, event, name, text);
}

/* Raises a DixiEvent with the id, and the text id when it is not 0. */
static void raise_event(JNIEnv *env, engine_t *e, int id, int text_id) {
	jobject event;
	(*env)->PushLocalFrame(env, 16);
	event = (*env)->NewObject(env, eventClass, eventInit);
	(*env)->SetIntField(env, event, eventId, id);
	if (text_id)
		info_int(env, event, "text_id", text_id);
	raise(env, e, event);
	(*env)->PopLocalFrame(env, NULL);
}

static void set_strings(JNIEnv *env, jobject event, const char *field, char **values, int n) {
	jobjectArray array = (*env)->NewObjectArray(env, n, stringClass, NULL);
	int i;
	for (i = 0; i < n; i++) {
		jstring value = jstr(env, values[i]);
		(*env)->SetObjectArrayElement(env, array, i, value);
		(*env)->DeleteLocalRef(env, value);
	}
	(*env)->SetObjectField(env, event, (*env)->GetFieldID(env, resultClass, field, "[Ljava/lang/String;"), array);
}

static void set_floats(JNIEnv *env, jobject event, const char *field, float *values, int n) {
	jfloatArray array = (*env)->NewFloatArray(env, n);
	(*env)->SetFloatArrayRegion(env, array, 0, n, values);
	(*env)->SetObjectField(env, event, (*env)->GetFieldID(env, resultClass, field, "[F"), array);
}

static int is_space(unsigned char c) {
	return c == ' ' || (c >= '\t' && c <= '\r');
}

/* Letters and digits, Latin-1 letters too, lowercased; 0 for anything else. */
static unsigned char word_char(unsigned char c) {
	if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 0xDF && c != 0xF7))
		return c;
	if ((c >= 'A' && c <= 'Z') || (c >= 0xC0 && c <= 0xDE && c != 0xD7))
		return c + 32;
	return 0;
}

/*
 * Raises the RESULT of the sentence text[start, end): its tokens, words, phones, times and audio,
 * and the marks that stand in it.
 */
static void raise_result(JNIEnv *env, engine_t *e, int text_id, int sentence_id, int last,
		const char *voice, const char *text, int start, int end, mark_t *marks, int nmarks) {
	int length = end - start, ntokens = 0, nwords = 0, nphones = 0, nsentence_marks = 0, i, j;
	char **tokens = calloc(length + 1, sizeof(char *)), **words = calloc(length + 1, sizeof(char *));
	char **phones = calloc(length + 1, sizeof(char *)), **mark_names = calloc(nmarks + 1, sizeof(char *));
	int *words2tokens = calloc(length + 1, sizeof(int)), *phone_positions = calloc(length + 1, sizeof(int));
	float *words_ends = calloc(length + 1, sizeof(float)), *phones_ends = calloc(length + 1, sizeof(float));
	float *marks_ends = calloc(nmarks + 1, sizeof(float));
	jshort *audio;
	jobject event;
	jintArray jwords2tokens;
	jshortArray jaudio;

	for (i = start; i < end;) {
		int token_start;
		if (is_space(text[i])) {
			i++;
			continue;
		}
		token_start = i;
		words[nwords] = calloc(length + 1, 1);
		for (j = 0; i < end && !is_space(text[i]); i++) {
			unsigned char c = word_char(text[i]);
			if (c) {
				phones[nphones] = strndup((char *) &c, 1);
				phone_positions[nphones] = i;
				phones_ends[nphones] = (nphones + 1) * PHONE_SECONDS;
				nphones++;
				words[nwords][j++] = c;
			}
		}
		tokens[ntokens] = strndup(text + token_start, i - token_start);
		if (j) {
			words2tokens[nwords] = ntokens;
			words_ends[nwords++] = nphones * PHONE_SECONDS;
		} else {
			free(words[nwords]);
		}
		ntokens++;
	}
	for (i = 0; i < nmarks; i++) {
		if (marks[i].position >= start && (marks[i].position < end || (last && marks[i].position == end))) {
			for (j = 0; j < nphones && phone_positions[j] < marks[i].position; j++)
				;
			mark_names[nsentence_marks] = marks[i].name;
			marks_ends[nsentence_marks++] = j * PHONE_SECONDS;
		}
	}
	audio = malloc((nphones * PHONE_SAMPLES + 1) * sizeof(jshort));
	for (i = 0; i < nphones; i++) {
		int half_period = RATE / (2 * (120 + 12 * (phones[i][0] % 40)));
		for (j = 0; j < PHONE_SAMPLES; j++)
			audio[i * PHONE_SAMPLES + j] = (j / half_period) % 2 ? -6000 : 6000;
	}

	(*env)->PushLocalFrame(env, 32);
	event = (*env)->NewObject(env, resultClass, resultInit);
	info_int(env, event, "text_id", text_id);
	info_int(env, event, "sentence_id", sentence_id);
	info(env, event, "last_sentence", last ? "true" : "false");
	info(env, event, "voice", voice);
	set_strings(env, event, "tokens", tokens, ntokens);
	set_strings(env, event, "words", words, nwords);
	set_strings(env, event, "phones", phones, nphones);
	set_strings(env, event, "marks", mark_names, nsentence_marks);
	set_floats(env, event, "wordsEndTimes", words_ends, nwords);
	set_floats(env, event, "phonesEndTimes", phones_ends, nphones);
	set_floats(env, event, "marksEndTimes", marks_ends, nsentence_marks);
	jwords2tokens = (*env)->NewIntArray(env, nwords);
	(*env)->SetIntArrayRegion(env, jwords2tokens, 0, nwords, words2tokens);
	(*env)->SetObjectField(env, event, (*env)->GetFieldID(env, resultClass, "words2tokens", "[I"), jwords2tokens);
	jaudio = (*env)->NewShortArray(env, nphones * PHONE_SAMPLES);
	(*env)->SetShortArrayRegion(env, jaudio, 0, nphones * PHONE_SAMPLES, audio);
	(*env)->SetObjectField(env, event, (*env)->GetFieldID(env, resultClass, "audio", "[S"), jaudio);
	raise(env, e, event);
	(*env)->PopLocalFrame(env, NULL);

	for (i = 0; i < ntokens; i++)
		free(tokens[i]);
	for (i = 0; i < nwords; i++)
		free(words[i]);
	for (i = 0; i < nphones; i++)
		free(phones[i]);
	free(tokens), free(words), free(phones), free(mark_names), free(words2tokens), free(phone_positions);
	free(words_ends), free(phones_ends), free(marks_ends), free(audio);
}

/* Drops the tags of SSML text in place, keeping where each <mark name="…"/> stands. */
static int strip_tags(char *text, mark_t *marks) {
	char *in = text, *out = text, *end;
	int n = 0;
	while (*in) {
		if (*in != '<') {
			*out++ = *in++;
			continue;
		}
		if (!(end = strchr(in, '>')))
			break;
		*end = 0;
		if (!strncmp(in, "<mark", 5) && (marks[n].name = attribute(in, "name")))
			marks[n++].position = out - text;
		in = end + 1;
	}
	*out = 0;
	return n;
}

/* Raises the UTTERANCE of a text, then a RESULT for each sentence, split after '.', '!' and '?'. */
static void synthesize(JNIEnv *env, engine_t *e, text_t *t, const char *voice) {
	int length = strlen(t->data), nmarks = 0, nsentences = 0, start = 0, i;
	mark_t *marks = calloc(length / 2 + 1, sizeof(mark_t));
	int *ends = calloc(length + 1, sizeof(int));
	if (t->ssml) {
		nmarks = strip_tags(t->data, marks);
		length = strlen(t->data);
	}
	for (i = 0; i < length; i++) {
		if (strchr(".!?", t->data[i])) {
			while (i + 1 < length && strchr(".!?", t->data[i + 1]))
				i++;
			ends[nsentences++] = i + 1;
		}
	}
	for (i = nsentences ? ends[nsentences - 1] : 0; i < length && is_space(t->data[i]); i++)
		;
	if (nsentences == 0 || i < length)
		ends[nsentences++] = length;
	ends[nsentences - 1] = length;

	raise_event(env, e, EVENT_UTTERANCE, t->id);
	for (i = 0; i < nsentences; i++) {
		raise_result(env, e, t->id, i, i == nsentences - 1, voice, t->data, start, ends[i], marks, nmarks);
		start = ends[i];
	}
	for (i = 0; i < nmarks; i++)
		free(marks[i].name);
	free(marks);
	free(ends);
}

/* The engine thread: speaks the queued texts in order while the engine is resumed. */
static void *run(void *arg) {
	engine_t *e = arg;
	JNIEnv *env;
	JavaVMAttachArgs args = { JNI_VERSION_1_6, "jDixi engine", NULL };
	(*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, &args);
	pthread_mutex_lock(&lock);
	for (;;) {
		text_t *t;
		char *voice;
		while (allocated(e) && !(e->state == RESUMED && e->queue && !e->announcing))
			pthread_cond_wait(&changed, &lock);
		if (!allocated(e))
			break;
		t = e->queue;
		e->queue = t->next;
		e->running = 1;
		voice = strdup(e->nvoices ? e->voices[e->current_voice] : "");
		pthread_mutex_unlock(&lock);
		synthesize(env, e, t, voice);
		free(voice);
		t->next = NULL;
		free_texts(t);
		pthread_mutex_lock(&lock);
		e->running = 0;
		pthread_cond_broadcast(&changed);
		if (!e->queue) {
			pthread_mutex_unlock(&lock);
			raise_event(env, e, EVENT_QUEUE_EMPTY, 0);
			pthread_mutex_lock(&lock);
		}
	}
	pthread_mutex_unlock(&lock);
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

NATIVE(jint, dixi_1getNewHandle)(JNIEnv *env, jobject self) {
	int handle;
	pthread_mutex_lock(&lock);
	engines = realloc(engines, (nengines + 1) * sizeof(engine_t *));
	engines[nengines] = calloc(1, sizeof(engine_t));
	handle = nengines++;
	pthread_mutex_unlock(&lock);
	return handle;
}

NATIVE(jint, dixi_1releaseHandle)(JNIEnv *env, jobject self, jint handle) {
	engine_t *e;
	pthread_mutex_lock(&lock);
	if ((e = get(handle))) {
		e->released = 1;
		free_texts(e->queue);
		e->queue = NULL;
		free_voices(e);
		while (e->nlisteners > 0)
			(*env)->DeleteGlobalRef(env, e->listeners[--e->nlisteners]);
		while (e->params) {
			param_t *next = e->params->next;
			free(e->params->key), free(e->params->value), free(e->params);
			e->params = next;
		}
		pthread_cond_broadcast(&changed);
	}
	pthread_mutex_unlock(&lock);
	return e ? NO_ERROR : INVALID_HANDLE;
}

/* Reads the config: each <voice name="…"> becomes an engine voice, the first the current one. */
NATIVE(jint, dixi_1setArchitectureFile)(JNIEnv *env, jobject self, jbyteArray path_bytes, jint handle) {
	char *path = array_text(env, path_bytes), *xml = read_file(path), *p, *end;
	int code = NO_ERROR;
	engine_t *e;
	pthread_mutex_lock(&lock);
	if (!(e = get(handle)))
		code = INVALID_HANDLE;
	else if (!xml)
		code = CANNOT_OPEN_FILE_TO_READ;
	else if (!strstr(xml, "<macrocomponent"))
		code = XML_ERROR;
	else {
		free_voices(e);
		for (p = xml; (p = strstr(p, "<voice")) && (end = strchr(p, '>')); p = end) {
			if (strchr(" \t\r\n/>", p[6])) {
				char *name;
				*end = 0;
				if ((name = attribute(p, "name")))
					add_voice(e, name);
				*end = '>';
			}
		}
		e->current_voice = 0;
		e->configured = 1;
	}
	pthread_mutex_unlock(&lock);
	free(path);
	free(xml);
	return code;
}

NATIVE(jint, dixi_1allocate)(JNIEnv *env, jobject self, jint handle) {
	engine_t *e;
	int code;
	pthread_mutex_lock(&lock);
	e = get(handle);
	code = !e ? INVALID_HANDLE : !e->configured ? XML_ERROR : e->state != DEALLOCATED ? INVALID_STATE : NO_ERROR;
	if (code == NO_ERROR)
		e->state = ALLOCATING;
	pthread_mutex_unlock(&lock);
	if (code != NO_ERROR)
		return code;
	raise_event(env, e, EVENT_ALLOCATING_RESOURCES, 0);
	pthread_mutex_lock(&lock);
	e->state = PAUSED;
	pthread_create(&e->thread, NULL, run, e);
	pthread_cond_broadcast(&changed);
	pthread_mutex_unlock(&lock);
	raise_event(env, e, EVENT_ALLOCATED, 0);
	return NO_ERROR;
}

NATIVE(jint, dixi_1deallocate)(JNIEnv *env, jobject self, jint handle) {
	engine_t *e;
	pthread_t thread;
	int code;
	pthread_mutex_lock(&lock);
	e = get(handle);
	code = !e ? INVALID_HANDLE : !allocated(e) ? INVALID_STATE : NO_ERROR;
	if (code == NO_ERROR) {
		e->state = DEALLOCATING;
		free_texts(e->queue);
		e->queue = NULL;
		thread = e->thread;
		pthread_cond_broadcast(&changed);
	}
	pthread_mutex_unlock(&lock);
	if (code != NO_ERROR)
		return code;
	raise_event(env, e, EVENT_DEALLOCATING_RESOURCES, 0);
	if (pthread_equal(thread, pthread_self()))
		pthread_detach(thread);
	else
		pthread_join(thread, NULL);
	pthread_mutex_lock(&lock);
	e->state = DEALLOCATED;
	pthread_cond_broadcast(&changed);
	pthread_mutex_unlock(&lock);
	raise_event(env, e, EVENT_DEALLOCATED, 0);
	return NO_ERROR;
}

static jint change_state(JNIEnv *env, jint handle, int state, int event) {
	engine_t *e;
	int code;
	pthread_mutex_lock(&lock);
	e = get(handle);
	code = !e ? INVALID_HANDLE : !allocated(e) ? INVALID_STATE : NO_ERROR;
	if (code == NO_ERROR) {
		e->state = state;
		pthread_cond_broadcast(&changed);
	}
	pthread_mutex_unlock(&lock);
	if (code == NO_ERROR)
		raise_event(env, e, event, 0);
	return code;
}

NATIVE(jint, dixi_1resume)(JNIEnv *env, jobject self, jint handle) {
	return change_state(env, handle, RESUMED, EVENT_RESUMED);
}

NATIVE(jint, dixi_1pause)(JNIEnv *env, jobject self, jint handle) {
	return change_state(env, handle, PAUSED, EVENT_PAUSED);
}

NATIVE(jboolean, dixi_1isAllocated)(JNIEnv *env, jobject self, jint handle) {
	engine_t *e;
	jboolean result;
	pthread_mutex_lock(&lock);
	result = (e = get(handle)) && allocated(e);
	pthread_mutex_unlock(&lock);
	return result;
}

NATIVE(jint, dixi_1waitForState)(JNIEnv *env, jobject self, jint state, jint handle) {
	engine_t *e;
	pthread_mutex_lock(&lock);
	while ((e = get(handle)) && e->state != state)
		pthread_cond_wait(&changed, &lock);
	pthread_mutex_unlock(&lock);
	return e ? NO_ERROR : INVALID_HANDLE;
}

/* Queues a text, or the text of a file, and answers its id. */
NATIVE(jint, dixi_1speak)(JNIEnv *env, jobject self, jbyteArray bytes, jint type, jint handle) {
	char *data = array_text(env, bytes);
	text_t *t = NULL, **tail;
	engine_t *e;
	int code, was_empty = 0;
	if (data && (type & SPEAK_FILE)) {
		char *content = read_file(data);
		free(data);
		data = content;
	}
	pthread_mutex_lock(&lock);
	e = get(handle);
	code = !e ? INVALID_HANDLE : !data || !allocated(e) ? ERROR : NO_ERROR;
	if (code == NO_ERROR) {
		t = calloc(1, sizeof(text_t));
		code = t->id = ++e->last_text_id;
		t->ssml = type & SPEAK_SSML;
		t->data = data;
		/* The engine starts no text before QUEUE_NOT_EMPTY has been raised. */
		e->announcing = was_empty = !e->queue && !e->running;
		for (tail = &e->queue; *tail; tail = &(*tail)->next)
			;
		*tail = t;
		pthread_cond_broadcast(&changed);
	}
	pthread_mutex_unlock(&lock);
	if (!t)
		free(data);
	if (was_empty) {
		raise_event(env, e, EVENT_QUEUE_NOT_EMPTY, 0);
		pthread_mutex_lock(&lock);
		e->announcing = 0;
		pthread_cond_broadcast(&changed);
		pthread_mutex_unlock(&lock);
	}
	return code;
}

/* Drops queued texts not yet started: the first (id < 0), the one with the id, or all. */
static jint drop(jint handle, int id, int all) {
	engine_t *e;
	text_t **t;
	pthread_mutex_lock(&lock);
	if ((e = get(handle))) {
		for (t = &e->queue; *t;) {
			if (all || id < 0 || (*t)->id == id) {
				text_t *dropped = *t;
				*t = dropped->next;
				dropped->next = NULL;
				free_texts(dropped);
				if (!all)
					break;
			} else {
				t = &(*t)->next;
			}
		}
		pthread_cond_broadcast(&changed);
	}
	pthread_mutex_unlock(&lock);
	return e ? NO_ERROR : INVALID_HANDLE;
}

NATIVE(jint, dixi_1cancel__I)(JNIEnv *env, jobject self, jint handle) {
	return drop(handle, -1, 0);
}

NATIVE(jint, dixi_1cancel__II)(JNIEnv *env, jobject self, jint id, jint handle) {
	return drop(handle, id, 0);
}

NATIVE(jint, dixi_1cancelAll)(JNIEnv *env, jobject self, jint handle) {
	return drop(handle, 0, 1);
}

NATIVE(jint, dixi_1getQueueSize)(JNIEnv *env, jobject self, jint handle) {
	engine_t *e;
	text_t *t;
	int size = -1;
	pthread_mutex_lock(&lock);
	if ((e = get(handle)))
		for (size = e->running, t = e->queue; t; t = t->next)
			size++;
	pthread_mutex_unlock(&lock);
	return size;
}

NATIVE(jint, dixi_1registerListener)(JNIEnv *env, jobject self, jobject listener, jint handle) {
	engine_t *e;
	int code;
	pthread_mutex_lock(&lock);
	e = get(handle);
	code = !e ? INVALID_HANDLE : !listener ? INVALID_PARAMETERS : NO_ERROR;
	if (code == NO_ERROR) {
		e->listeners = realloc(e->listeners, (e->nlisteners + 1) * sizeof(jobject));
		e->listeners[e->nlisteners++] = (*env)->NewGlobalRef(env, listener);
	}
	pthread_mutex_unlock(&lock);
	return code;
}

NATIVE(jint, dixi_1unRegisterListener)(JNIEnv *env, jobject self, jobject listener, jint handle) {
	engine_t *e;
	int code = ERROR, i;
	pthread_mutex_lock(&lock);
	if (!(e = get(handle)))
		code = INVALID_HANDLE;
	for (i = 0; e && i < e->nlisteners; i++) {
		if ((*env)->IsSameObject(env, e->listeners[i], listener)) {
			(*env)->DeleteGlobalRef(env, e->listeners[i]);
			e->listeners[i] = e->listeners[--e->nlisteners];
			code = NO_ERROR;
			break;
		}
	}
	pthread_mutex_unlock(&lock);
	return code;
}

/* The parameter stored under the key; called with the lock held. */
static param_t *find_param(engine_t *e, const char *key) {
	param_t *p;
	for (p = e->params; p && strcmp(p->key, key); p = p->next)
		;
	return p;
}

NATIVE(jboolean, dixi_1setParameter)(JNIEnv *env, jobject self, jstring jkey, jstring jvalue, jint handle) {
	char *key = cstr(env, jkey), *value = cstr(env, jvalue);
	engine_t *e;
	param_t *p = NULL;
	pthread_mutex_lock(&lock);
	if ((e = get(handle)) && key) {
		if (!(p = find_param(e, key))) {
			p = calloc(1, sizeof(param_t));
			p->key = key, key = NULL;
			p->next = e->params;
			e->params = p;
		}
		free(p->value);
		p->value = value, value = NULL;
	}
	pthread_mutex_unlock(&lock);
	free(key);
	free(value);
	return p != NULL;
}

NATIVE(jstring, dixi_1getParameter)(JNIEnv *env, jobject self, jstring jkey, jint handle) {
	char *key = cstr(env, jkey), *value = NULL;
	engine_t *e;
	param_t *p;
	jstring result;
	pthread_mutex_lock(&lock);
	if ((e = get(handle)) && key && (p = find_param(e, key)) && p->value)
		value = strdup(p->value);
	pthread_mutex_unlock(&lock);
	result = jstr(env, value);
	free(key);
	free(value);
	return result;
}

NATIVE(jstring, dixi_1getCurrentVoice)(JNIEnv *env, jobject self, jint handle) {
	engine_t *e;
	char *voice = NULL;
	jstring result;
	pthread_mutex_lock(&lock);
	if ((e = get(handle)) && e->nvoices)
		voice = strdup(e->voices[e->current_voice]);
	pthread_mutex_unlock(&lock);
	result = jstr(env, voice);
	free(voice);
	return result;
}

NATIVE(jobjectArray, dixi_1getVoices)(JNIEnv *env, jobject self, jint handle) {
	engine_t *e;
	char **voices = NULL;
	int n = 0, i;
	jobject result = NULL;
	pthread_mutex_lock(&lock);
	if ((e = get(handle))) {
		voices = malloc((e->nvoices + 1) * sizeof(char *));
		for (n = 0; n < e->nvoices; n++)
			voices[n] = strdup(e->voices[n]);
	}
	pthread_mutex_unlock(&lock);
	if (voices) {
		result = (*env)->NewObjectArray(env, n, stringClass, NULL);
		for (i = 0; i < n; i++) {
			(*env)->SetObjectArrayElement(env, result, i, jstr(env, voices[i]));
			free(voices[i]);
		}
		free(voices);
	}
	return result;
}

/* The index of the voice, or -1; called with the lock held. */
static int find_voice(engine_t *e, const char *name) {
	int i;
	for (i = 0; i < e->nvoices; i++)
		if (!strcmp(e->voices[i], name))
			return i;
	return -1;
}

NATIVE(jint, dixi_1setVoice)(JNIEnv *env, jobject self, jbyteArray name_bytes, jint handle) {
	char *name = array_text(env, name_bytes);
	engine_t *e;
	int code, voice = -1;
	pthread_mutex_lock(&lock);
	e = get(handle);
	if (e && name)
		voice = find_voice(e, name);
	code = !e ? INVALID_HANDLE : voice < 0 ? VOICE_NOT_FOUND : NO_ERROR;
	if (code == NO_ERROR)
		e->current_voice = voice;
	pthread_mutex_unlock(&lock);
	free(name);
	return code;
}

/* Adds the voice that the VoiceDescriptor names (its getName()). */
NATIVE(jint, dixi_1addVoice)(JNIEnv *env, jobject self, jobject descriptor, jint handle) {
	char *name = NULL;
	engine_t *e;
	int code;
	if (descriptor) {
		jmethodID getName = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, descriptor), "getName",
				"()Ljava/lang/String;");
		name = cstr(env, (*env)->CallObjectMethod(env, descriptor, getName));
	}
	pthread_mutex_lock(&lock);
	e = get(handle);
	code = !e ? INVALID_HANDLE : !name ? INVALID_PARAMETERS : NO_ERROR;
	if (code == NO_ERROR && find_voice(e, name) < 0)
		add_voice(e, name), name = NULL;
	pthread_mutex_unlock(&lock);
	free(name);
	return code;
}

/* The stand-in holds no licence and makes none: every licence parameter is unknown. */
JNIEXPORT jstring JNICALL Java_privelin_id_l2f_jdixi_JDixi_dixi_1getLicenseParameter(JNIEnv *env, jclass cls,
		jbyteArray parameter, jbyteArray license_file) {
	return NULL;
}
