/*
 * Sends SMS texts through SmsUtil2 on background threads, and holds back level-0 notices during
 * quiet hours or within a minimum interval after the last send. Each public send builds an SmsMesg
 * (level 0 for notices, 1 for warnings, optionally synchronous) and passes it to sendSmsMesg,
 * which either starts a sender thread or hands the message to delaySendMesg. Delayed messages
 * share the instance queue: the first one queued starts a single timer thread, and later ones wait
 * in the queue until that thread drains them. Messages that fail to send, or have no recipient,
 * are appended to smsutilee.log in the working directory.
 */
package com.dallanex.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SmsUtilEE implements ISmsUtilEE {

	private static final Log4j log = new Log4j(SmsUtilEE.class);

	/**
	 * Instances keyed by prefix. The prefix constructor registers itself here, so getInstance
	 * returns the same object for the same prefix, and a later constructor call with that prefix
	 * replaces the entry.
	 */
	private static Map<String, SmsUtilEE> pool = new HashMap<String, SmsUtilEE>();

	/**
	 * Minimum gap in seconds between level-0 sends, which msToNextPeriod multiplies by 1000; the
	 * constructor can override it from the sms.notify.interval system property.
	 */
	private int notifyInterval = 300;

	/**
	 * Epoch milliseconds of the last send or delayed drain; it is 0 until then, so the interval
	 * never holds back the first daytime notice.
	 */
	private long lastSmsTime = 0;

	private String prefix;

	/**
	 * Pending delayed messages. Its size decides whether delaySendMesg starts the timer thread,
	 * and it also serves as the lock for that decision.
	 */
	private BlockingQueue<SmsMesg> queue = new LinkedBlockingQueue<SmsMesg>();

	private class SmsMesg {

		/**
		 * Creation time, which getTime formats so that a delayed text shows when it was raised
		 * rather than when it went out.
		 */
		public long current = System.currentTimeMillis();

		public int level;

		public boolean sync;

		public String mobileid;

		public String mesg;

		/**
		 * Has two parties, the caller and the sender thread; it is created only for sync messages
		 * and is null otherwise.
		 */
		public CyclicBarrier barrier;

		public String getTime() {
			return TimeUtil.date("MM/dd HH:mm ", current);
		}

		public SmsMesg(int level, boolean sync, String mobileid, String mesg) {
			this.level = level;
			this.sync = sync;
			this.mobileid = mobileid;
			// The prefix is read from the enclosing instance when the message is built, so
			// setPrefix affects only messages built afterwards.
			this.mesg = (prefix == null ? "" : "[" + prefix + "]") + mesg;
			if (sync) {
				this.barrier = new CyclicBarrier(2);
			}
		}
	}

	/**
	 * 发送短信
	 *
	 * @throws IOException
	 */
	public void sendSms(String dstid, String msgcon) throws IOException {
		// Goes through notifySms, so these texts are level 0 and can be held back.
		notifySms(dstid, msgcon);
	}

	/**
	 * 发送短信
	 *
	 * @throws IOException
	 */
	public void sendSms(String[] dstids, String[] msgcons) throws IOException {
		// Texts pair with recipients by index, and when msgcons is shorter the last text is
		// reused: three recipients and one text send msgcons[0] to all three. An empty msgcons
		// fails here.
		String msgcon = msgcons[0];
		for (int i = 0; i < dstids.length; i++) {
			String dstid = dstids[i];
			if (msgcons.length > i) {
				msgcon = msgcons[i];
			}
			sendSms(dstid, msgcon);
		}
	}

	public SmsUtilEE() {
		this.notifyInterval = Integer.parseInt(System.getProperty(
				"sms.notify.interval", String.valueOf(this.notifyInterval)));
	}

	public SmsUtilEE(String prefix) {
		this();
		this.prefix = prefix;
		pool.put(prefix, this);
	}

	public static SmsUtilEE getInstance(String prefix) {
		SmsUtilEE instance = pool.get(prefix);
		if (instance == null) {
			instance = new SmsUtilEE(prefix);
		}
		return instance;
	}

	/**
	 * Returns the wait until "070000" on today's date8 when time6() sorts before "065959", or
	 * until "070000" on the next day when it sorts after "230000"; at any other time it returns 0.
	 */
	private long msToMorning() {
		String time = TimeUtil.time6();
		if (time.compareTo("065959") < 0) {
			return TimeUtil.toMilliSec(TimeUtil.date8() + "070000")
					- System.currentTimeMillis();
		} else if (time.compareTo("230000") > 0) {
			return TimeUtil.toMilliSec(TimeUtil.calcDay(TimeUtil.date8(), 1)
					+ "070000")
					- System.currentTimeMillis();
		}
		return 0;
	}

	private long msToNextPeriod() {
		// Gives the time left in the interval: with a 300 s interval and a last send 10000 ms ago,
		// 300000 - 10000 = 290000 ms. Once the interval has passed the result is clamped to 0.
		long ms = this.lastSmsTime + (this.notifyInterval * 1000)
				- System.currentTimeMillis();
		if (ms < 0) {
			return 0;
		}
		return ms;
	}

	private void saveMesg(BlockingQueue<SmsMesg> queue) {
		try {
			PrintStream out = new PrintStream(new FileOutputStream(
					"smsutilee.log", true));
			while (true) {
				SmsMesg sms = queue.poll();
				if (sms == null) {
					break;
				}
				out.println(sms.getTime() + "[" + sms.mobileid + "]" + sms.mesg);
			}
			out.close();
		} catch (IOException e) {
			log.warn(e);
		}
	}

	private void saveMesg(SmsMesg sms) {
		try {
			PrintStream out = new PrintStream(new FileOutputStream(
					"smsutilee.log", true));
			out.println(sms.getTime() + "[" + sms.mobileid + "]" + sms.mesg);
			out.close();
		} catch (IOException e) {
			log.warn(e);
		}
	}

	private void delaySendMesg(final SmsMesg smsMesg, final long msToDelay) {
		final int directSendNum = 3;
		// The prior size is read and the message enqueued under one lock, so only the message that
		// finds the queue empty starts the timer thread; the others return and are handled by that
		// thread.
		synchronized (queue) {
			final int c = queue.size();
			queue.offer(smsMesg);
			if (c > 0) {
				return;
			}
		}
		new Thread() {
			public void run() {
				setName("短信延时通知服务");
				long ms = msToDelay;
				try {
					// The delay comes from the message that started the thread, and the messages
					// queued later go out with it.
					Thread.sleep(ms + 1000);
				} catch (InterruptedException e) {
				}
				lastSmsTime = System.currentTimeMillis();
				synchronized (queue) {
					int c = queue.size();
					// With more than three pending, one summary goes only to the first message's
					// recipient, giving the delay in minutes, the count c and the first message's
					// time and text. The rest are logged, not sent: with c = 5, one text goes out
					// and four lines are logged.
					if (c > directSendNum) {
						SmsMesg sms = queue.poll();
						try {
							new SmsUtil2()
									.sendSms(sms.mobileid, "过去一段时间(" + msToDelay
											/ 60000 + "分钟)共有" + c
											+ "条通知短信需要您查看，其中第一条是："
											+ sms.getTime() + sms.mesg);
						} catch (IOException e) {
							saveMesg(sms);
							log.error("短信延时通知服务1/发送失败：" + e);
						}
						saveMesg(queue);
					} else {
						// With three or fewer pending, each message goes to its own recipient with
						// its time in front; the copies in tmp let the whole batch be logged if
						// the send fails.
						String[] dstid = new String[c];
						String[] msgcon = new String[c];
						BlockingQueue<SmsMesg> tmp = new LinkedBlockingQueue<SmsMesg>();
						for (int i = 0; i < c; i++) {
							SmsMesg sms = queue.poll();
							dstid[i] = sms.mobileid;
							msgcon[i] = sms.getTime() + sms.mesg;
							tmp.offer(sms);
						}
						try {
							new SmsUtil2().sendSms(dstid, msgcon);
						} catch (IOException e) {
							saveMesg(tmp);
							log.error("短信延时通知服务2/发送失败：" + e);
						}
					}
				}
			}
		}.start();
	}

	/**
	 * Synchronized on the instance, so a sync call keeps other sends waiting while it waits at the
	 * barrier.
	 */
	private synchronized void sendSmsMesg(final SmsMesg smsMesg) {
		if (smsMesg.mesg == null || smsMesg.mesg.trim().length() == 0) {
			return;
		}
		if (smsMesg.mobileid == null || smsMesg.mobileid.trim().length() == 0) {
			saveMesg(smsMesg);
			return;
		}
		// Level 0 is checked against quiet hours first and then the interval; level 1 skips both
		// checks.
		if (smsMesg.level == 0) {
			if (msToMorning() > 0) {
				delaySendMesg(smsMesg, msToMorning());
				return;
			}
			if (msToNextPeriod() > 0) {
				delaySendMesg(smsMesg, msToNextPeriod());
				return;
			}
		}
		this.lastSmsTime = System.currentTimeMillis();
		new Thread() {
			public void run() {
				setName("短信告警服务");
				try {
					new SmsUtil2().sendSms(smsMesg.mobileid, smsMesg.mesg);
					// After a failed send the thread never reaches the barrier, so a sync caller
					// waits out its timeout.
					if (!smsMesg.sync) {
						return;
					}
					try {
						smsMesg.barrier.await();
					} catch (Exception e) {
					}
				} catch (IOException e) {
					saveMesg(smsMesg);
					log.error("短信告警服务/发送失败：" + e);
				}
			}
		}.start();
		if (!smsMesg.sync) {
			return;
		}
		try {
			// Waits at most 5 seconds; a timeout or interruption is ignored and the call returns.
			smsMesg.barrier.await(5, TimeUnit.SECONDS);
		} catch (Exception e) {
		}
	}

	public void notifySms(String mobileid, String mesg) {
		SmsMesg sms = new SmsMesg(0, false, mobileid, mesg);
		sendSmsMesg(sms);
	}

	public void warnSms(String mobileid, String mesg) {
		SmsMesg sms = new SmsMesg(1, false, mobileid, mesg);
		sendSmsMesg(sms);
	}

	public void warnSmsWaitResponse(String mobileid, String mesg) {
		SmsMesg sms = new SmsMesg(1, true, mobileid, mesg);
		sendSmsMesg(sms);
	}

	public static void main(String[] args){
		// Outside quiet hours, notifySms-1 goes out at once and notifySms-2 is queued. The
		// warnings bypass the delay, and notices 5 and 6 join the queue, so the timer thread later
		// finds three and sends them one by one.
		SmsUtilEE u=new SmsUtilEE("测试");
		u.notifySms("13000000000","notifySms-1");
		u.notifySms("13000000000","notifySms-2");
		u.warnSms("13000000000","warnSms-3");
		u.warnSmsWaitResponse("13000000000","warnSmsWaitResponse-4");
		u.notifySms("13000000000","notifySms-5");
		u.notifySms("13000000000","notifySms-6");
	}

	public void setPrefix(String prefix){
		// The pool key set at construction stays the same.
		this.prefix = prefix;
	}
}
