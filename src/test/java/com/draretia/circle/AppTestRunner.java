/*
 * Extends the Robolectric runner so each test ends by draining leftover asynchronous work before
 * the normal teardown.
 */
package com.draretia.circle;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Robolectric 的运行器, 用例结束时多一步: 验证码倒计时静音, 等后台还在跑的请求和图片线程做完, 把它们排到主 Looper
 * 上的回调跑完. 否则这些消息落到下一个用例的启动里, 那时还没有 Application, 它们引起的布局会抛空指针.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
		try {
			// 沙箱里的类 (与用例用的是同一个类加载器)
			ClassLoader sandbox = bootstrappedMethod.getDeclaringClass().getClassLoader();
			// The runner's own copies of these classes are not the ones the test used, so TestEnv
			// and ShadowLooper are reached by reflection through the sandbox loader.
			sandbox.loadClass("com.draretia.circle.TestEnv").getMethod("muteCountdowns").invoke(null);
			Method idle = sandbox.loadClass("org.robolectric.shadows.ShadowLooper").getMethod("idleMainLooper");
			long end = System.currentTimeMillis() + 5000;
			boolean more;
			// busy is sampled before idling, so one more idle pass runs after the last worker
			// finishes. The loop gives up after 5 seconds even if threads stay busy.
			do {
				more = busy();
				try {
					idle.invoke(null);
				} catch (InvocationTargetException e) {
					// 只是收尾: 回调出错不算这个用例的结果
				}
				Thread.sleep(20);
			} while (more && System.currentTimeMillis() < end);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			// The normal teardown runs even when draining throws.
			super.afterTest(method, bootstrappedMethod);
		}
	}

	/** 还有别的线程在跑应用、xUtils 或图片加载的代码 (睡着的线程, 如验证码倒计时, 不算). */
	private static boolean busy() {
		// A thread counts as busy if any stack frame belongs to the app, xUtils or the image
		// loader packages. The current thread, threads without a stack and threads whose top frame
		// is a sleep method are skipped.
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			StackTraceElement[] stack = e.getValue();
			if (e.getKey() == Thread.currentThread() || stack.length == 0 || stack[0].getMethodName().startsWith("sleep")) {
				continue;
			}
			for (StackTraceElement f : stack) {
				String c = f.getClassName();
				if (c.startsWith("com.draretia.circle.") || c.startsWith("com.lidroid.") || c.startsWith("com.nostra13.")) {
					return true;
				}
			}
		}
		return false;
	}
}
