// 게임 스프라이트 기본 클래스
public abstract class Sprite {

    // 스프라이트 유형 상수
    public static final byte KIND_HERO = 8;          // 플레이어
    /**
     * Kind codes run 8 to 19 and then 23, and 20 to 22 are unused here. A new kind needs a value
     * not already listed.
     */
    public static final byte KIND_ENEMY = 9;         // 적
    public static final byte KIND_ITEM = 10;         // 기본 아이템
    public static final byte KIND_DOOR = 11;         // 문
    public static final byte KIND_HAZARD = 12;       // 위험 요소
    public static final byte KIND_SPRING = 13;       // 스프링
    public static final byte KIND_LADDER = 14;       // 사다리
    public static final byte KIND_PLATFORM = 15;     // 플랫폼
    public static final byte KIND_BULLET = 16;       // 총알
    public static final byte KIND_COIN = 17;         // 코인/점수 아이템
    public static final byte KIND_SWITCH = 18;       // 스위치
    public static final byte KIND_CANNON = 19;       // 대포
    public static final byte KIND_EXIT = 23;         // 출구

    // 기본 스프라이트 속성들
    public byte layer;           // 렌더링 순서 레이어
    public byte alive;           // 생존 상태 플래그
    public String name;          // 스프라이트 이름/레이블

    // 위치 및 크기 정보
    public int x;                // X 좌표
    public int y;                // Y 좌표
    public int width;            // 너비
    public int height;           // 높이
    public int frame;            // 현재 애니메이션 프레임

    // 이동 및 물리 관련
    public int speed;            // 이동 속도
    public int state;            // 현재 상태
    public int direction;        // 방향
    public short hp;             // 체력
    public short maxHp;          // 최대 체력
    public int attack;           // 공격력
    public int defense;          // 방어력
    public int frameInterval;    // 현재 상태의 프레임 수
    public int attackOffset;     // 뒤쪽 공격 범위
    public int reachX;           // 앞쪽 공격 범위
    public short rage;           // 분노
    public short rageMax;        // 최대 분노
    public int score;            // 점수
    public int lives;            // 생명 개수
    public int timer;            // 타이머
    public int ammo;             // 탄약 개수
    public int column;           // 컬럼/타일 위치

    // 속도 및 충돌 박스
    public short velocityX;      // X 방향 속도
    public short velocityY;      // Y 방향 속도
    public short hitboxX;        // 충돌 박스 X 좌표
    public short hitboxY;        // 충돌 박스 Y 좌표
    /**
     * The hitbox fields are shorts, limited to -32768 to 32767, unlike the int position and size
     * fields.
     */
    public short hitboxW;        // 충돌 박스 너비
    public short hitboxH;        // 충돌 박스 높이

    // AI 및 이동 패턴 관련
    public short anchorX;        // 기준점 X 좌표
    public short anchorY;        // 기준점 Y 좌표
    public short startX;         // 시작 X 좌표
    public short startY;         // 시작 Y 좌표
    public byte spriteLayer;     // 스프라이트 레이어
    public short spriteId;       // 스프라이트 ID
    public short angle;          // 이동 각도
    public short rangeMin;       // 최소 범위
    public short rangeMax;       // 최대 범위
    public short level;          // 레벨
    public short experience;     // 경험치
    public short gold;           // 돈

    // 추가 속성들
    public byte weaponLevel;     // 무기 등급
    public byte armorLevel;      // 갑옷 등급
    public byte hasGravity;      // 중력 적용 여부
    public byte jumpTime;        // 점프 지속 시간
    public byte phase;           // 페이즈/단계
    public int index;            // 풀 인덱스
    public byte[] data;          // 추가 데이터 배열
    public byte stance;          // 플레이어 자세

    /**
     * These take no arguments, so any state a subclass needs between frames lives in the public
     * fields above.
     */
    public abstract void update();              // 스프라이트 업데이트
    public abstract void draw();                // 스프라이트 그리기
    /**
     * State and direction codes are passed as bytes even though the state and direction fields are
     * ints, so codes above 127 arrive negative.
     */
    public abstract void changeState(byte state);     // 상태 변경
    public abstract void turn(byte direction);       // 방향 전환
}
