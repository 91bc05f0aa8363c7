// Stand-in for RxEasyHttp: POST (form fields, or multipart when files are added); not the library's code.
package com.zhouyou.http.request;

public class PostRequest extends BaseBodyRequest<PostRequest> {
    public PostRequest(String url) {
        super(url);
    }
}
