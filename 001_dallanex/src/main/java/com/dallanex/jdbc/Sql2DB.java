package com.dallanex.jdbc;

import com.dallanex.util.Log4j;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.Statement;

/**
 * 读取一个SQL脚本文件，执行其中的SQL语句，可以批量执行。
 */
public class Sql2DB {
	private static final Log4j log = new Log4j();
	
	/**
	 * 读取一个SQL脚本文件，执行其中的SQL语句
	 * @param args args[0]SQL文件名，args[1]批量个数
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		int batch_num = 0;
		String filename = args[0];
		if (args.length > 1)
			batch_num = Integer.parseInt(args[1]);
		Connection dbConn = ConnectionFactory.getConnection(true);
		Statement stmt = dbConn.createStatement();

		BufferedReader bufFile = new BufferedReader(new FileReader(filename));
		int num = 0;
		int commit_num = 0;
		int rc = 0;
		try {
			String sql;
			while ( (sql = bufFile.readLine()) != null) {
				num++;
				if (sql.trim().length() == 0) {
					log.info("第[", num, "]行是空行，跳过");
					continue;
				}
				if (batch_num > 0) {
					stmt.addBatch(sql.trim());
					commit_num++;
					if (commit_num % batch_num == 0) {
						int[] rt = stmt.executeBatch();
						for (int r : rt)
							rc += r;
					}
				} else {
					rc += stmt.executeUpdate(sql.trim());
					commit_num++;
				}
			}
			// 执行最后一批不满批量个数的语句
			if (batch_num > 0 &&  commit_num % batch_num > 0) {
				int[] rt = stmt.executeBatch();
				for (int r : rt)
					rc += r;
			}
		} catch (Exception e) {
			log.error(e);
		} finally {
			log.info("从[", filename, "]中读取了[", num, "]行语句");
			log.info("提交执行了[", commit_num, "]条");
			log.info("影响了[", rc, "]条记录");
		}
	}
}
