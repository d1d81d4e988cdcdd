package com.solrovio.app1.retrofit2Package;

//the body type of ApiInterface.uploadFile's answer; nothing reads its fields
public class Img_Pojo {
}
