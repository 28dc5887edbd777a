package cn.com.en.main.teacher;

/**
 * 教师版首页
 */

public class TeacherHomeActivity
{
}
