/*
 * Transactional test that batch-inserts 100 users, prints the elapsed time in seconds, and updates
 * one user. It then throws a RuntimeException, so Spring rolls the transaction back after all the
 * writes have been issued.
 */
package net.mivonia.db.service;

import java.util.ArrayList;
import java.util.List;

import net.mivonia.db.dao.UserDao;
import net.mivonia.db.entities.User;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class TestTransactional {

    @Autowired
    UserDao userDao;

    @Transactional
    public void test() {
        // Only the batch insert is timed; the update below falls outside the measured span.
        long st = System.currentTimeMillis();
        List<User> users = new ArrayList<>();
        int i = 0;
        while (i < 100) {
            users.add(new User(i, "张三1000000000" + i));
            i++;
        }
        userDao.batchInsert("users", users);
        long et = System.currentTimeMillis();
        System.out.println(((et - st) / 1000.0) + "秒");

        userDao.update("坚强", 1);

        // 这里的异常是最后才生成的，在所有动作操作完成后才发生异常
        throw new RuntimeException("intended execption");
    }
}
