package com.oblatix.videotalk;

import org.junit.After;

import java.util.ArrayList;
import java.util.List;

/** Members of meetings in the EZVideoMeeting*Test classes; each is released after the test. */
abstract class MeetingTestBase {
    final List<EZVideoMeetingMember> mMembers = new ArrayList<>();

    EZVideoMeetingMember member(int clientId) {
        EZVideoMeetingMember member = new EZVideoMeetingMember(clientId);
        mMembers.add(member);
        return member;
    }

    @After
    public void tearDown() {
        for (EZVideoMeetingMember member : mMembers) {
            member.meeting.release();
        }
        AudioRouting.settle();
    }

    /** Every member enters roomId; waits until each has joined and heard each other join. */
    void enterAndMeet(int roomId) throws InterruptedException {
        for (EZVideoMeetingMember m : mMembers) {
            m.enter(roomId);
        }
        for (EZVideoMeetingMember m : mMembers) {
            m.await("joined");
            for (EZVideoMeetingMember other : mMembers) {
                if (other != m) {
                    m.await("join " + other.clientId + " user" + other.clientId);
                }
            }
        }
    }
}
