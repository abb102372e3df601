package com.htc.android.mail.meeting;
public class MeetingResponseBuilder {}
