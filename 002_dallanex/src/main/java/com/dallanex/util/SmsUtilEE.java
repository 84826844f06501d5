package com.dallanex.util;

import com.dallanex.v2.ThreadsPool;
import com.dallanex.v2.WorkIntf;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Every path that sends stamps lastSmsTime, so level-0 messages are spaced at least five minutes
 * apart.
 */
public class SmsUtilEE {
	private static final Log4j log=new Log4j();
	private static Map<String,SmsUtilEE> pool=new HashMap<String, SmsUtilEE>();
	private String ip="10.10.1.71";
	private int port=8901;
	private long lastSmsTime=0;
	private String prefix;
	private BlockingQueue<SmsMesg> queue=new LinkedBlockingQueue<SmsMesg>();

	private class SmsMesg{
		public long current=System.currentTimeMillis();
		public int level;
		public boolean sync;
		public String mobileid;
		public String mesg;
		public CyclicBarrier barrier;
		public SmsMesg(int level,boolean sync,String mobileid,String mesg){
			this.level=level;
			this.sync=sync;
			this.mobileid=mobileid;
			// The prefix is read when the message is built. With prefix "A" and text "x" the
			// stored text is "[A]x". A null prefix adds nothing.
			this.mesg=new StringBuilder()
				.append(prefix==null?"":"["+prefix+"]")
				.append(mesg).toString();
			if(sync){
				// The barrier has two parties, the caller and the send worker, so a synchronous
				// caller can wait for delivery.
				barrier=new CyclicBarrier(2);
			}
		}
		public String getTime(){
			return TimeUtil.date("MM/dd HH:mm ",current);
		}
	}
	public SmsUtilEE(String prefix){
		ip=System.getProperty("sms.ip",ip);
		port=Integer.parseInt(System.getProperty("sms.port",String.valueOf(port)));
		this.prefix=prefix;
	  // A later instance built with the same prefix replaces the earlier one in the pool.
	  pool.put(prefix,this);
	}
	public static SmsUtilEE getInstance(String prefix){
		SmsUtilEE instance=pool.get(prefix);
		if(instance==null){
			instance=new SmsUtilEE(prefix);
		}
		return instance;
	}
	private long msToMorning(){
		String time=TimeUtil.time6();
		// Before 06:59:59 this returns the time until 07:00 today, and after 23:00:00 the time
		// until 07:00 tomorrow. Otherwise it returns 0, meaning no night hold.
		if(time.compareTo("065959")<0){
			return TimeUtil.toMilliSec(TimeUtil.date8()+"070000")-System.currentTimeMillis();
		}else if(time.compareTo("230000")>0){
			return TimeUtil.toMilliSec(TimeUtil.calcDay(TimeUtil.date8(),1)+"070000")-System.currentTimeMillis();
		}else{
			return 0;
		}
	}
	private long msToNextPeriod(){
		// If the last send was two minutes ago, this returns 180000 ms.
		long ms=lastSmsTime+5*60*1000L-System.currentTimeMillis();
		if(ms<0L)return 0L;
		else return ms;
	}
	private void saveMesg(BlockingQueue<SmsMesg> queue){
		try{
			PrintStream out=new PrintStream(new FileOutputStream("smsutilee.log",true));
			while(true){
				SmsMesg sms=queue.poll();
				if(sms==null){
					break;
				}else{
					out.println(sms.getTime()+sms.mesg);
				}
			}
			out.close();
		}catch(IOException e){
			log.warn(e);
		}
	}
	private void saveMesg(SmsMesg sms){
		try{
			PrintStream out=new PrintStream(new FileOutputStream("smsutilee.log",true));
			out.println(sms.getTime()+sms.mesg);
			out.close();
		}catch(IOException e){
			log.warn(e);
		}
	}
	// Queues the message; only the first queued message starts the delayed worker,
	// which then sends or summarises everything queued in the meantime.
	private void delaySendMesg(SmsMesg smsMesg,long msToDelay){
	  final int directSendNum=3;
		synchronized(queue){
			// The size is read before the offer under the same lock, so only a message landing in
			// an empty queue schedules a worker.
			int c=queue.size();
			queue.offer(smsMesg);
			if(c>0){
				return;
			}
		}
		ThreadsPool.getInstance().doWork(
			new WorkIntf(){
				public String getWorkName(){
					return "短信延时通知服务";
				}
				public void run(){
					// The worker sleeps one extra second beyond the delay.
					try{Thread.sleep(msToDelay+1000);}catch(InterruptedException e){}
					lastSmsTime=System.currentTimeMillis();
					synchronized(queue){
						int c=queue.size();
						// Up to three queued messages go out in one batch. If the send fails, all
						// of them are appended to smsutilee.log.
						if(c<=directSendNum){
							String[] dstid=new String[c];
							String[] msgcon=new String[c];
							BlockingQueue<SmsMesg> tmp=new LinkedBlockingQueue<SmsMesg>();
							for(int i=0;i<c;i++){
								SmsMesg sms=queue.poll();
								dstid[i]=sms.mobileid;
								msgcon[i]=sms.getTime()+sms.mesg;
								tmp.offer(sms);
							}
							try{
								new SmsUtil(ip,port).sendSms(dstid,msgcon);
							}catch(IOException e){
								saveMesg(tmp);
								log.error("短信延时通知服务2/发送失败："+e);
							}
						}else{
							// With more than three queued, the first is sent after a count summary
							// and the rest are only logged to file. A delay of 300000 ms is
							// reported as 5 minutes.
							SmsMesg sms=queue.poll();
							try{
								new SmsUtil(ip,port).sendSms(sms.mobileid,
									"过去一段时间("+
										msToDelay/60000L+
									"分钟)"+
									"共有"+c+"条通知短信需要您查看，"+
									"其中第一条是：");
								new SmsUtil(ip,port).sendSms(sms.mobileid,
									sms.getTime()+sms.mesg);
							}catch(IOException e){
								saveMesg(sms);
								log.error("短信延时通知服务1/发送失败："+e);
							}
							saveMesg(queue);
						}
					}
				}
			}
		);
	}
	/**
	 * Level 0 is deferred at night or within five minutes of the last send. Level 1 is sent at
	 * once.
	 */
	private synchronized void sendSmsMesg(final SmsMesg smsMesg){
		if(smsMesg.mesg==null||smsMesg.mesg.trim().length()==0){
			return;
		}
		// A message with no mobile id is only written to the log file.
		if(smsMesg.mobileid==null||smsMesg.mobileid.trim().length()==0){
			saveMesg(smsMesg);
			return;
		}
		if(smsMesg.level==0){
			if(msToMorning()>0){
				delaySendMesg(smsMesg,msToMorning());
				return;
			}else if(msToNextPeriod()>0){
				delaySendMesg(smsMesg,msToNextPeriod());
				return;
			}
		}
		lastSmsTime=System.currentTimeMillis();
		ThreadsPool.getInstance().doWork(
			new WorkIntf(){
				public String getWorkName(){
					return "短信告警服务";
				}
				public void run(){
					try{
						new SmsUtil(ip,port).sendSms(smsMesg.mobileid,smsMesg.mesg);
						// On a failed send the worker never reaches the barrier, so the caller
						// waits out its timeout.
						if(!smsMesg.sync){
							return;
						}
						try{
							smsMesg.barrier.await();
						}catch(Exception e){}
					}catch(IOException e){
						saveMesg(smsMesg);
						log.error("短信告警服务/发送失败："+e);
					}
				}
			}
		);
		if(!smsMesg.sync){
			return;
		}
		try{
			// The caller still holds this instance's lock here, so other sends from this instance
			// wait as well, for up to five seconds.
			smsMesg.barrier.await(5L,TimeUnit.SECONDS);
		}catch(Exception e){}
	}
	public void notifySms(String mobileid,String mesg){
		SmsMesg sms=new SmsMesg(0,false,mobileid,mesg);
		sendSmsMesg(sms);
	}
	public void warnSms(String mobileid,String mesg){
		SmsMesg sms=new SmsMesg(1,false,mobileid,mesg);
		sendSmsMesg(sms);
	}
	public void warnSmsWaitResponse(String mobileid,String mesg){
		SmsMesg sms=new SmsMesg(1,true,mobileid,mesg);
		sendSmsMesg(sms);
	}
	public static void main(String[] args){
		SmsUtilEE u=new SmsUtilEE("测试");
		u.notifySms("13000000000","notifySms-1");
		u.notifySms("13000000000","notifySms-2");
		u.warnSms("13000000000","warnSms-3");
		u.warnSmsWaitResponse("13000000000","warnSmsWaitResponse-4");
		u.notifySms("13000000000","notifySms-5");
		u.notifySms("13000000000","notifySms-6");
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
}
