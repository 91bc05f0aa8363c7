package com.example.zuizhongban.voice

/**
 * 封面图片：服务器返回的对象，应用不读取其中的字段
 */
class CoverImage
