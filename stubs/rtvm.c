/*
 * Stand-in for the real-time VM (not a part of the library): a JVMTI agent that a plain JVM
 * loads with -agentpath:target/librtvm.so, run with -XX:-UseTLAB. It supplies the library's
 * native methods (HotSpot looks them up in agent libraries), keeps a table of memory areas and a
 * stack of entered areas per thread, tags each object allocated while a non-heap area is on top
 * with that area and counts its size there, and calls into the Java code where the real-time VM
 * would: enterMemoryArea at thread start, stopDeadlineTimer and exitMemoryArea at its end,
 * allowAllocation for threads with memory parameters, Dispatcher.setPID, and the AsyncEvent of
 * POSIXSignalHandler when a signal arrives. Objects still live on the ordinary Java heap; areas
 * only account for them.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <jvmti.h>
#include <pthread.h>
#include <signal.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <sys/syscall.h>
#include <time.h>
#include <unistd.h>

#define MAX_AREAS 4096
#define HEAP 1

static jvmtiEnv *jvmti;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* The table of memory areas; an object's tag is its area's slot plus one. */
struct area {
    jweak ref;
    int kind; /* 1 heap, 2 immortal, 3 scoped */
    jlong size, consumed, base;
};
static struct area areas[MAX_AREAS];
static int area_count;

/* This thread's stack of entered areas: strong references and their slots. */
struct entry {
    jobject ref;
    int slot;
};
static __thread struct entry *stack;
static __thread int depth, capacity;
/* Set while the agent itself runs Java code from the allocation event. */
static __thread int in_agent;

static jclass rt_class;
static jfieldID memory_parameters_field;
static jmethodID allow_allocation_method;

static int find_slot(JNIEnv *env, jobject area) {
    int i, found = -1;
    pthread_mutex_lock(&lock);
    for (i = 0; i < area_count && found < 0; i++)
        if (areas[i].ref != NULL && (*env)->IsSameObject(env, areas[i].ref, area))
            found = i;
    pthread_mutex_unlock(&lock);
    return found;
}

static void throw_new(JNIEnv *env, const char *name, const char *message) {
    jclass c = (*env)->FindClass(env, name);
    if (c != NULL)
        (*env)->ThrowNew(env, c, message);
}

static void push(JNIEnv *env, jobject area) {
    if (depth == capacity) {
        capacity = capacity ? capacity * 2 : 16;
        stack = realloc(stack, capacity * sizeof *stack);
    }
    stack[depth].ref = (*env)->NewGlobalRef(env, area);
    stack[depth].slot = find_slot(env, area);
    depth++;
}

static jobject pop(JNIEnv *env) {
    jobject top;
    if (depth == 0)
        return NULL;
    depth--;
    top = (*env)->NewLocalRef(env, stack[depth].ref);
    (*env)->DeleteGlobalRef(env, stack[depth].ref);
    return top;
}

/* ---- Allocation tracking ---- */

static void JNICALL on_alloc(jvmtiEnv *j, JNIEnv *env, jthread thread, jobject object, jclass klass, jlong size) {
    struct area *a = NULL;
    jobject params;
    if (in_agent)
        return;
    if (depth > 0 && stack[depth - 1].slot >= 0 && areas[stack[depth - 1].slot].kind != HEAP)
        a = &areas[stack[depth - 1].slot];
    if (rt_class != NULL && (*env)->IsInstanceOf(env, thread, rt_class)
        && (params = (*env)->GetObjectField(env, thread, memory_parameters_field)) != NULL) {
        jboolean allowed;
        in_agent = 1;
        (*env)->DeleteLocalRef(env, params);
        allowed = (*env)->CallBooleanMethod(env, thread, allow_allocation_method,
                                            depth > 0 ? stack[depth - 1].ref : NULL, (jint) size);
        if ((*env)->ExceptionCheck(env) || !allowed) {
            (*env)->ExceptionClear(env);
            throw_new(env, "java/lang/OutOfMemoryError", "allocation refused by the thread's memory parameters");
            in_agent = 0;
            return;
        }
        in_agent = 0;
    }
    if (a == NULL)
        return;
    if (__atomic_add_fetch(&a->consumed, size, __ATOMIC_SEQ_CST) > a->size) {
        __atomic_sub_fetch(&a->consumed, size, __ATOMIC_SEQ_CST);
        in_agent = 1;
        throw_new(env, "java/lang/OutOfMemoryError", "memory area is full");
        in_agent = 0;
        return;
    }
    (*jvmti)->SetTag(jvmti, object, (jlong) (a - areas) + 1);
}

/* ---- Threads ---- */

/* Calls one of RealtimeThread's methods on the thread, as the VM would. */
static void call_realtime_thread(JNIEnv *env, jthread thread, const char *method) {
    (*env)->CallVoidMethod(env, thread, (*env)->GetMethodID(env, rt_class, method, "()V"));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void JNICALL on_thread_start(jvmtiEnv *j, JNIEnv *env, jthread thread) {
    if (rt_class != NULL && (*env)->IsInstanceOf(env, thread, rt_class))
        call_realtime_thread(env, thread, "enterMemoryArea");
}

static void JNICALL on_thread_end(jvmtiEnv *j, JNIEnv *env, jthread thread) {
    if (rt_class != NULL && (*env)->IsInstanceOf(env, thread, rt_class)) {
        call_realtime_thread(env, thread, "stopDeadlineTimer");
        if (depth > 0)
            call_realtime_thread(env, thread, "exitMemoryArea");
    }
    while (depth > 0)
        (*env)->DeleteLocalRef(env, pop(env));
    free(stack);
    stack = NULL;
    capacity = 0;
}

/* ---- Garbage collection pauses ---- */

static jlong gc_started, longest_pause;

static jlong now_millis(clockid_t clock) {
    struct timespec ts;
    clock_gettime(clock, &ts);
    return (jlong) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void JNICALL on_gc_start(jvmtiEnv *j) {
    gc_started = now_millis(CLOCK_MONOTONIC);
}

static void JNICALL on_gc_finish(jvmtiEnv *j) {
    jlong pause = now_millis(CLOCK_MONOTONIC) - gc_started;
    if (pause > longest_pause)
        longest_pause = pause;
}

JNIEXPORT jint JNICALL Java_javax_realtime_MarkAndSweepCollector_getPreemptionLatency0(JNIEnv *env, jobject self) {
    return (jint) longest_pause;
}

/* ---- POSIX signals ---- */

/* Linux signals delivered to the events of POSIXSignalHandler, whose numbers differ. */
static const int signal_map[][2] = {{SIGUSR1, 16}, {SIGALRM, 14}, {SIGWINCH, 20}, {SIGVTALRM, 28}};
static int signal_pipe[2];

static void on_signal(int sig) {
    int saved = errno;
    if (write(signal_pipe[1], &sig, sizeof sig) < 0) {
    }
    errno = saved;
}

static void JNICALL signal_loop(jvmtiEnv *j, JNIEnv *env, void *arg) {
    int sig, i;
    while (read(signal_pipe[0], &sig, sizeof sig) == sizeof sig) {
        for (i = 0; i < (int) (sizeof signal_map / sizeof signal_map[0]); i++) {
            jclass c;
            jobjectArray events;
            jobject event;
            if (signal_map[i][0] != sig)
                continue;
            c = (*env)->FindClass(env, "javax/realtime/POSIXSignalHandler");
            if (c == NULL) {
                (*env)->ExceptionClear(env);
                break;
            }
            events = (*env)->GetStaticObjectField(env, c, (*env)->GetStaticFieldID(env, c, "aeArr", "[Ljavax/realtime/AsyncEvent;"));
            event = (*env)->GetObjectArrayElement(env, events, signal_map[i][1]);
            (*env)->CallVoidMethod(env, event, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, event), "fire", "()V"));
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionDescribe(env);
                (*env)->ExceptionClear(env);
            }
            (*env)->DeleteLocalRef(env, event);
            (*env)->DeleteLocalRef(env, events);
            (*env)->DeleteLocalRef(env, c);
        }
    }
}

static void JNICALL on_vm_init(jvmtiEnv *j, JNIEnv *env, jthread main_thread) {
    jclass thread_class = (*env)->FindClass(env, "java/lang/Thread");
    jobject thread = (*env)->NewObject(env, thread_class, (*env)->GetMethodID(env, thread_class, "<init>", "(Ljava/lang/String;)V"),
                                       (*env)->NewStringUTF(env, "RTVM signal dispatcher"));
    struct sigaction sa;
    int i;
    if (pipe(signal_pipe) != 0)
        return;
    memset(&sa, 0, sizeof sa);
    sa.sa_handler = on_signal;
    sa.sa_flags = SA_RESTART;
    for (i = 0; i < (int) (sizeof signal_map / sizeof signal_map[0]); i++)
        sigaction(signal_map[i][0], &sa, NULL);
    (*jvmti)->RunAgentThread(jvmti, thread, signal_loop, NULL, JVMTI_THREAD_NORM_PRIORITY);
}

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
    jvmtiCapabilities caps;
    jvmtiEventCallbacks callbacks;
    jvmtiEvent events[] = {JVMTI_EVENT_VM_INIT, JVMTI_EVENT_THREAD_START, JVMTI_EVENT_THREAD_END,
                           JVMTI_EVENT_SAMPLED_OBJECT_ALLOC, JVMTI_EVENT_GARBAGE_COLLECTION_START,
                           JVMTI_EVENT_GARBAGE_COLLECTION_FINISH};
    int i;
    if ((*vm)->GetEnv(vm, (void **) &jvmti, JVMTI_VERSION_11) != JNI_OK)
        return JNI_ERR;
    memset(&caps, 0, sizeof caps);
    caps.can_tag_objects = 1;
    caps.can_generate_sampled_object_alloc_events = 1;
    caps.can_get_owned_monitor_info = 1;
    caps.can_generate_garbage_collection_events = 1;
    if ((*jvmti)->AddCapabilities(jvmti, &caps) != JVMTI_ERROR_NONE)
        return JNI_ERR;
    memset(&callbacks, 0, sizeof callbacks);
    callbacks.VMInit = on_vm_init;
    callbacks.ThreadStart = on_thread_start;
    callbacks.ThreadEnd = on_thread_end;
    callbacks.SampledObjectAlloc = on_alloc;
    callbacks.GarbageCollectionStart = on_gc_start;
    callbacks.GarbageCollectionFinish = on_gc_finish;
    (*jvmti)->SetEventCallbacks(jvmti, &callbacks, sizeof callbacks);
    (*jvmti)->SetHeapSamplingInterval(jvmti, 0);
    for (i = 0; i < (int) (sizeof events / sizeof events[0]); i++)
        (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, events[i], NULL);
    return JNI_OK;
}

/* ---- Memory areas ---- */

/* Creates the single instance of an area class through its private constructor and registers it. */
static jobject create_singleton(JNIEnv *env, jclass c) {
    jobject area = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
    jlong size;
    if (area == NULL)
        return NULL;
    size = (*env)->CallLongMethod(env, area, (*env)->GetMethodID(env, c, "size", "()J"));
    (*env)->CallVoidMethod(env, area, (*env)->GetMethodID(env, c, "registerMemoryArea", "(JJ)V"), (jlong) 0, size);
    return area;
}

JNIEXPORT jobject JNICALL Java_javax_realtime_HeapMemory_initHeap(JNIEnv *env, jclass c) {
    return create_singleton(env, c);
}

JNIEXPORT jobject JNICALL Java_javax_realtime_ImmortalMemory_initImmortal(JNIEnv *env, jclass c, jlong size) {
    return create_singleton(env, c);
}

JNIEXPORT void JNICALL Java_javax_realtime_MemoryArea_registerMemoryArea0(JNIEnv *env, jobject self, jlong base, jlong size, jint kind) {
    int i;
    pthread_mutex_lock(&lock);
    for (i = 0; i < area_count && areas[i].ref != NULL; i++)
        ;
    if (i == MAX_AREAS) {
        pthread_mutex_unlock(&lock);
        throw_new(env, "java/lang/OutOfMemoryError", "too many memory areas");
        return;
    }
    areas[i].kind = kind;
    areas[i].size = size;
    areas[i].consumed = 0;
    areas[i].base = base;
    areas[i].ref = (*env)->NewWeakGlobalRef(env, self);
    if (i == area_count)
        area_count++;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_javax_realtime_MemoryArea_freeMemory(JNIEnv *env, jobject self) {
    int slot = find_slot(env, self);
    if (slot < 0)
        return;
    pthread_mutex_lock(&lock);
    (*env)->DeleteWeakGlobalRef(env, areas[slot].ref);
    areas[slot].ref = NULL;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jobject JNICALL Java_javax_realtime_MemoryArea_getMemoryAreaForObject(JNIEnv *env, jclass c, jobject object) {
    jlong tag = 0;
    jclass heap;
    if (object != NULL)
        (*jvmti)->GetTag(jvmti, object, &tag);
    if (tag > 0 && tag <= area_count && areas[tag - 1].ref != NULL)
        return (*env)->NewLocalRef(env, areas[tag - 1].ref);
    heap = (*env)->FindClass(env, "javax/realtime/HeapMemory");
    return (*env)->CallStaticObjectMethod(env, heap, (*env)->GetStaticMethodID(env, heap, "instance", "()Ljavax/realtime/HeapMemory;"));
}

JNIEXPORT jlong JNICALL Java_javax_realtime_MemoryArea_getMemoryConsumed0(JNIEnv *env, jobject self) {
    int slot = find_slot(env, self);
    return slot < 0 ? 0 : areas[slot].consumed;
}

JNIEXPORT jlong JNICALL Java_javax_realtime_MemoryArea_getMemoryRemaining0(JNIEnv *env, jobject self) {
    int slot = find_slot(env, self);
    return slot < 0 ? 0 : areas[slot].size - areas[slot].consumed;
}

/* Calls finalize() on the objects tagged with this area, clears their tags and empties the area. */
JNIEXPORT void JNICALL Java_javax_realtime_MemoryArea_runAllFinalizers(JNIEnv *env, jobject self) {
    int slot = find_slot(env, self), i;
    jlong tag;
    jint count = 0;
    jobject *objects = NULL;
    if (slot < 0)
        return;
    tag = slot + 1;
    if ((*jvmti)->GetObjectsWithTags(jvmti, 1, &tag, &count, &objects, NULL) != JVMTI_ERROR_NONE)
        return;
    for (i = 0; i < count; i++) {
        jclass c = (*env)->GetObjectClass(env, objects[i]);
        (*jvmti)->SetTag(jvmti, objects[i], 0);
        (*env)->CallVoidMethod(env, objects[i], (*env)->GetMethodID(env, c, "finalize", "()V"));
        (*env)->ExceptionClear(env);
        (*env)->DeleteLocalRef(env, c);
        (*env)->DeleteLocalRef(env, objects[i]);
    }
    (*jvmti)->Deallocate(jvmti, (unsigned char *) objects);
    areas[slot].consumed = 0;
}

/* Runs a reflective creation with this area pushed; its exceptions stay pending for the caller. */
static jobject create_in(JNIEnv *env, jobject self, jobject target, const char *class_name, int is_static,
                         const char *method, const char *signature, jobject arg, jint number) {
    jclass c = (*env)->FindClass(env, class_name);
    jobject result;
    push(env, self);
    if (is_static)
        result = (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, method, signature), arg, number);
    else
        result = (*env)->CallObjectMethod(env, target, (*env)->GetMethodID(env, c, method, signature), arg);
    (*env)->DeleteLocalRef(env, pop(env));
    return result;
}

JNIEXPORT jobject JNICALL Java_javax_realtime_MemoryArea_newInstance0(JNIEnv *env, jobject self, jclass clazz) {
    return create_in(env, self, clazz, "java/lang/Class", 0, "newInstance", "()Ljava/lang/Object;", NULL, 0);
}

JNIEXPORT jobject JNICALL Java_javax_realtime_MemoryArea_newInstance1(JNIEnv *env, jobject self, jobject constructor, jobjectArray args) {
    return create_in(env, self, constructor, "java/lang/reflect/Constructor", 0, "newInstance",
                     "([Ljava/lang/Object;)Ljava/lang/Object;", args, 0);
}

JNIEXPORT jobject JNICALL Java_javax_realtime_MemoryArea_newArray0(JNIEnv *env, jobject self, jclass clazz, jint number) {
    return create_in(env, self, NULL, "java/lang/reflect/Array", 1, "newInstance",
                     "(Ljava/lang/Class;I)Ljava/lang/Object;", clazz, number);
}

/* A scoped area can only be used from a thread that has it on its stack. */
JNIEXPORT void JNICALL Java_javax_realtime_MemoryArea_executeInArea0(JNIEnv *env, jobject self, jobject logic) {
    int slot = find_slot(env, self), i, entered = 0;
    jclass c;
    if (slot >= 0 && areas[slot].kind == 3) {
        for (i = 0; i < depth; i++)
            entered |= stack[i].slot == slot;
        if (!entered) {
            throw_new(env, "javax/realtime/InaccessibleAreaException", "scoped area is not on this thread's stack");
            return;
        }
    }
    c = (*env)->GetObjectClass(env, logic);
    push(env, self);
    (*env)->CallVoidMethod(env, logic, (*env)->GetMethodID(env, c, "run", "()V"));
    (*env)->DeleteLocalRef(env, pop(env));
}

/* ---- The calling thread's stack of memory areas ---- */

JNIEXPORT jobject JNICALL Java_javax_realtime_RealtimeThread_getCurrentMemoryArea0(JNIEnv *env, jclass c) {
    /* The first call, from RealtimeThread's constructor, publishes the class last, for on_alloc. */
    if (rt_class == NULL) {
        memory_parameters_field = (*env)->GetFieldID(env, c, "memoryParameters", "Ljavax/realtime/MemoryParameters;");
        allow_allocation_method = (*env)->GetMethodID(env, c, "allowAllocation", "(Ljavax/realtime/MemoryArea;I)Z");
        __atomic_store_n(&rt_class, (jclass) (*env)->NewGlobalRef(env, c), __ATOMIC_RELEASE);
    }
    return depth > 0 ? (*env)->NewLocalRef(env, stack[depth - 1].ref) : NULL;
}

JNIEXPORT jint JNICALL Java_javax_realtime_RealtimeThread_getMemoryAreaStackDepth0(JNIEnv *env, jclass c) {
    return depth;
}

JNIEXPORT jobject JNICALL Java_javax_realtime_RealtimeThread_getOuterMemoryArea1(JNIEnv *env, jclass c, jint index) {
    return index >= 0 && index < depth ? (*env)->NewLocalRef(env, stack[index].ref) : NULL;
}

JNIEXPORT void JNICALL Java_javax_realtime_RealtimeThread_getMemoryAreaStack(JNIEnv *env, jclass c, jobjectArray out) {
    int i, n = (*env)->GetArrayLength(env, out);
    for (i = 0; i < depth && i < n; i++)
        (*env)->SetObjectArrayElement(env, out, i, stack[i].ref);
}

JNIEXPORT void JNICALL Java_javax_realtime_RealtimeThread_pushMemoryArea(JNIEnv *env, jobject self, jobject area) {
    push(env, area);
}

JNIEXPORT jobject JNICALL Java_javax_realtime_RealtimeThread_popMemoryArea(JNIEnv *env, jobject self) {
    return pop(env);
}

/* The entry below the topmost occurrence of area, or null. */
JNIEXPORT jobject JNICALL Java_javax_realtime_RealtimeThread_getOuterMemoryArea0(JNIEnv *env, jobject self, jobject area) {
    int i;
    for (i = depth - 1; i > 0; i--)
        if ((*env)->IsSameObject(env, stack[i].ref, area))
            return (*env)->NewLocalRef(env, stack[i - 1].ref);
    return NULL;
}

/* ---- Realtime threads ---- */

JNIEXPORT void JNICALL Java_javax_realtime_RealtimeThread_sleepMicrosUntil0(JNIEnv *env, jobject self, jlong micros, jint thread_num) {
    struct timespec until;
    until.tv_sec = micros / 1000000;
    until.tv_nsec = (micros % 1000000) * 1000;
    while (clock_nanosleep(CLOCK_REALTIME, TIMER_ABSTIME, &until, NULL) == EINTR)
        ;
}

JNIEXPORT jboolean JNICALL Java_javax_realtime_RealtimeThread_canChangeScheduler0(JNIEnv *env, jobject self) {
    return JNI_TRUE;
}

/*
 * Without the resource kernel the priority stays with the Java code (RTPriority): a plain Linux
 * would need root and SCHED_FIFO, under which one spinning thread can starve the machine.
 */
JNIEXPORT void JNICALL Java_javax_realtime_RealtimeThread_setNativeRealtimePriority(JNIEnv *env, jobject self, jint priority) {
}

/* The plain JVM's Thread.interrupt, which RealtimeThread.interrupt calls next, delivers it. */
JNIEXPORT void JNICALL Java_javax_realtime_RealtimeThread_postAIE(JNIEnv *env, jobject self, jobject aie) {
}

/* ---- Monitor control ---- */

struct control {
    jweak object;
    int policy, ceiling;
};
static struct control *controls;
static int control_count;
static int default_policy = 1, default_ceiling;

static jobject make_control(JNIEnv *env, int policy, int ceiling) {
    jclass c;
    if (policy == 2) {
        c = (*env)->FindClass(env, "javax/realtime/PriorityCeilingEmulation");
        return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(I)V"), ceiling);
    }
    c = (*env)->FindClass(env, "javax/realtime/PriorityInheritance");
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
}

/* Remembers the policy of o; entries of collected objects are reused. Returns the old policy or 0. */
JNIEXPORT jint JNICALL Java_javax_realtime_MonitorControl_setMonitorControl0(JNIEnv *env, jclass c, jobject o, jint policy, jint ceiling) {
    int i, free_slot = -1, old = 0;
    pthread_mutex_lock(&lock);
    for (i = 0; i < control_count; i++) {
        if ((*env)->IsSameObject(env, controls[i].object, o)) {
            old = controls[i].policy;
            break;
        }
        if (free_slot < 0 && (*env)->IsSameObject(env, controls[i].object, NULL))
            free_slot = i;
    }
    if (i == control_count) {
        if (free_slot >= 0) {
            (*env)->DeleteWeakGlobalRef(env, controls[free_slot].object);
            i = free_slot;
        } else {
            controls = realloc(controls, (control_count + 1) * sizeof *controls);
            control_count++;
        }
        controls[i].object = (*env)->NewWeakGlobalRef(env, o);
    }
    controls[i].policy = policy;
    controls[i].ceiling = ceiling;
    pthread_mutex_unlock(&lock);
    return old;
}

JNIEXPORT void JNICALL Java_javax_realtime_MonitorControl_setMonitorControl1(JNIEnv *env, jclass c, jint policy, jint ceiling) {
    default_policy = policy;
    default_ceiling = ceiling;
}

JNIEXPORT jobject JNICALL Java_javax_realtime_MonitorControl_getMonitorControl0(JNIEnv *env, jclass c, jobject o) {
    int i, policy = 0, ceiling = 0;
    pthread_mutex_lock(&lock);
    for (i = 0; i < control_count && policy == 0; i++)
        if (o != NULL && (*env)->IsSameObject(env, controls[i].object, o)) {
            policy = controls[i].policy;
            ceiling = controls[i].ceiling;
        }
    pthread_mutex_unlock(&lock);
    return policy ? make_control(env, policy, ceiling) : NULL;
}

JNIEXPORT jobject JNICALL Java_javax_realtime_MonitorControl_getMonitorControl1(JNIEnv *env, jclass c) {
    return make_control(env, default_policy, default_ceiling);
}

/* ---- System ---- */

static jint maximum_locks;

JNIEXPORT void JNICALL Java_javax_realtime_RealtimeSystem_setMaximumConcurrentLocks0(JNIEnv *env, jclass c, jint n) {
    maximum_locks = n;
}

JNIEXPORT jint JNICALL Java_javax_realtime_RealtimeSystem_getMaximumConcurrentLocks0(JNIEnv *env, jclass c) {
    return maximum_locks;
}

/* The monitors that all live threads hold now. */
JNIEXPORT jint JNICALL Java_javax_realtime_RealtimeSystem_getConcurrentLocksUsed0(JNIEnv *env, jclass c) {
    jint thread_count, monitor_count, used = 0, i, k;
    jthread *threads;
    jobject *monitors;
    if ((*jvmti)->GetAllThreads(jvmti, &thread_count, &threads) != JVMTI_ERROR_NONE)
        return 0;
    for (i = 0; i < thread_count; i++) {
        if ((*jvmti)->GetOwnedMonitorInfo(jvmti, threads[i], &monitor_count, &monitors) == JVMTI_ERROR_NONE) {
            used += monitor_count;
            for (k = 0; k < monitor_count; k++)
                (*env)->DeleteLocalRef(env, monitors[k]);
            (*jvmti)->Deallocate(jvmti, (unsigned char *) monitors);
        }
        (*env)->DeleteLocalRef(env, threads[i]);
    }
    (*jvmti)->Deallocate(jvmti, (unsigned char *) threads);
    return used;
}

/* ---- Physical and raw memory ---- */

/* Maps size bytes of /dev/mem at offset base; a plain file standing in for it grows to fit. */
static jlong map_physical(JNIEnv *env, jlong base, jlong size, int protection, int flags) {
    long page = sysconf(_SC_PAGESIZE);
    jlong start = base - base % page;
    struct stat st;
    void *address;
    int fd = open("/dev/mem", (protection & PROT_WRITE) ? O_RDWR : O_RDONLY);
    if (fd < 0) {
        throw_new(env, "java/lang/SecurityException", "cannot open /dev/mem");
        return -1;
    }
    if (fstat(fd, &st) == 0 && S_ISREG(st.st_mode) && st.st_size < base + size && ftruncate(fd, base + size) != 0) {
        close(fd);
        throw_new(env, "java/lang/OutOfMemoryError", "cannot grow the physical memory file");
        return -1;
    }
    address = mmap(NULL, size + (base - start), protection, flags, fd, start);
    close(fd);
    if (address == MAP_FAILED) {
        throw_new(env, "java/lang/OutOfMemoryError", strerror(errno));
        return -1;
    }
    return (jlong) (intptr_t) address + (base - start);
}

static void unmap_physical(jlong address, jlong size) {
    long page = sysconf(_SC_PAGESIZE);
    jlong start = address - address % page;
    munmap((void *) (intptr_t) start, size + (address - start));
}

JNIEXPORT jlong JNICALL Java_javax_realtime_PhysicalMemoryManager_map0(JNIEnv *env, jclass c, jlong base, jlong size, jint protection, jint flags) {
    return map_physical(env, base, size, protection, flags);
}

JNIEXPORT void JNICALL Java_javax_realtime_PhysicalMemoryManager_unmap0(JNIEnv *env, jclass c, jlong address, jlong size) {
    unmap_physical(address, size);
}

JNIEXPORT jlong JNICALL Java_javax_realtime_RawMemoryAccess_map0(JNIEnv *env, jobject self, jlong base, jlong size) {
    return map_physical(env, base, size, PROT_READ | PROT_WRITE, MAP_SHARED);
}

#define ADDRESS(a) ((void *) (intptr_t) (a))
#define RAW(Class, Name, jtype, Array, Prim)                                                                      \
    JNIEXPORT jtype JNICALL Java_javax_realtime_##Class##_get##Name##0(JNIEnv *env, jobject self, jlong a) {     \
        jtype v;                                                                                                  \
        memcpy(&v, ADDRESS(a), sizeof v);                                                                         \
        return v;                                                                                                 \
    }                                                                                                             \
    JNIEXPORT void JNICALL Java_javax_realtime_##Class##_set##Name##0(JNIEnv *env, jobject self, jlong a, jtype v) { \
        memcpy(ADDRESS(a), &v, sizeof v);                                                                         \
    }                                                                                                             \
    JNIEXPORT void JNICALL Java_javax_realtime_##Class##_get##Name##s0(JNIEnv *env, jobject self, jlong a,        \
                                                                      Array values, jint low, jint number) {      \
        (*env)->Set##Prim##ArrayRegion(env, values, low, number, ADDRESS(a));                                     \
    }                                                                                                             \
    JNIEXPORT void JNICALL Java_javax_realtime_##Class##_set##Name##s0(JNIEnv *env, jobject self, jlong a,        \
                                                                      Array values, jint low, jint number) {      \
        (*env)->Get##Prim##ArrayRegion(env, values, low, number, ADDRESS(a));                                     \
    }

RAW(RawMemoryAccess, Byte, jbyte, jbyteArray, Byte)
RAW(RawMemoryAccess, Short, jshort, jshortArray, Short)
RAW(RawMemoryAccess, Int, jint, jintArray, Int)
RAW(RawMemoryAccess, Long, jlong, jlongArray, Long)
RAW(RawMemoryFloatAccess, Float, jfloat, jfloatArray, Float)
RAW(RawMemoryFloatAccess, Double, jdouble, jdoubleArray, Double)

/* ---- The dispatcher ---- */

JNIEXPORT void JNICALL Java_com_obdeto_Dispatcher_runDispatcher(JNIEnv *env, jclass c) {
    (*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, "setPID", "(I)V"), (jint) syscall(SYS_gettid));
    for (;;)
        pause();
}
